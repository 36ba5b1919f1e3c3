/*
 * Applies for, configures, operates and releases remote devices through the older endpoints under
 * OLD_GAME_HOST, turning each JSON reply into a DeviceInfo. Every request builds a JSON body keyed
 * by the device cuid, wraps it with RequestHelper.encryptPostBody and posts it through ApiClient.
 * Replies to apply requests flow through parseDeviceInfo or parsePhoneDeviceInfo. Replies to
 * operate and release requests are reduced to a status check. The public calls swallow their
 * exceptions, so callers see failure only as null or false. ServerUrl.init must have run so that
 * the host and app secret are set.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.GameInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import elvetia.gamebox.ApiClient;
import elvetia.gamebox.DeviceIdUtils;

public class OldDeviceRequest {

   private static final String TAG = "OldDeviceRequest";

   /**
    * Applies for a device for gameInfo.gid, optionally joining the play queue. It returns null if
    * anything in the request or parsing throws. Otherwise the 'response' object is parsed with the
    * same playQueue flag, so queue data is read only when queueing was requested.
    */
   public static DeviceInfo acquireDevice(Context context, GameInfo gameInfo, boolean playQueue, DeviceInfo.DeviceType type) {
      DeviceInfo deviceInfo = null;
      try {
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("cuid", DeviceIdUtils.getCuid(context));
         jsonObject.put("type", type.getType());
         jsonObject.put("appId", String.valueOf(gameInfo.gid));
         jsonObject.put("playQueue", playQueue);
         String response = ApiClient.postString(context, ServerUrl.OLD_GAME_HOST + "/device/apply",
                 RequestHelper.encryptPostBody(jsonObject.toString()));
         JSONObject rspObj = new JSONObject(response);
         jsonObject = rspObj.optJSONObject("response");
         if (!TextUtils.isEmpty(jsonObject.toString())) {
            deviceInfo = parseDeviceInfo(jsonObject, playQueue);
         }
      } catch (Exception e) {
         // do nothing
      }
      return deviceInfo;
   }

   /**
    * Follows the same apply flow against /pip/search/apply, naming the target by padCode instead
    * of an app id. The reply goes to parsePhoneDeviceInfo, which fills in a fixed quality profile
    * rather than reading one from the reply.
    */
   public static DeviceInfo acquirePhoneDevice(Context context,String padCode, DeviceInfo.DeviceType type) {
      DeviceInfo deviceInfo = null;
      try {
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("cuid", DeviceIdUtils.getCuid(context));
         jsonObject.put("type", type.getType());
         jsonObject.put("padCode", padCode);
         String response = ApiClient.postString(context, ServerUrl.OLD_GAME_HOST + "/pip/search/apply",
                 RequestHelper.encryptPostBody(jsonObject.toString()));
         JSONObject rspObj = new JSONObject(response);
         jsonObject = rspObj.optJSONObject("response");
         if (!TextUtils.isEmpty(jsonObject.toString())) {
            deviceInfo = parsePhoneDeviceInfo(jsonObject);
         }
      } catch (Exception e) {
         // do nothing
      }
      return deviceInfo;
   }

   /**
    * Convenience overload that sends no packageName, so the body carries only padCode and padInfo.
    */
   public static void mockDeviceInfo(Context context, String deviceId, Map<String,String> mockDeviceInfo){
         mockDeviceInfo(context,deviceId,null,mockDeviceInfo);
   }

   /**
    * Posts override values for a device to /device/baseinfo. The reply is ignored and any failure
    * is dropped, so callers get no confirmation.
    */
   public static void mockDeviceInfo(Context context, String deviceId,String packageName, Map<String,String> mockDeviceInfo){
      try{
         JSONObject jsonObject = new JSONObject();
         JSONObject padInfo = new JSONObject();
         jsonObject.put("padCode", deviceId);
         // padInfo is attached before it is filled; org.json keeps the reference, so the entries
         // added below still appear when the body is serialized.
         jsonObject.put("padInfo", padInfo);
         if(!TextUtils.isEmpty(packageName)){
            jsonObject.put("packageName", packageName);
         }

         // A null or empty map still sends an empty padInfo object.
         if(mockDeviceInfo != null && mockDeviceInfo.size()>0){
            for (String paramName : mockDeviceInfo.keySet()) {
               padInfo.put(paramName, mockDeviceInfo.get(paramName));
            }
         }
         ApiClient.postString(context, ServerUrl.OLD_GAME_HOST + "/device/baseinfo",
                 RequestHelper.encryptPostBody(jsonObject.toString()));
      }catch (Exception e){
         //do nothing
      }
   }

   /**
    * Posts to OLD_GAME_HOST + "/device" + method, so method must begin with its own slash. It
    * returns true only when the reply's response.status is 0. A missing status reads as -1 and a
    * missing response object throws into the catch, and both give false.
    */
   public static boolean operateDevice(Context context, String method, DeviceInfo deviceInfo, String appId) {
      boolean success = false;
      try {
         ApiClient.RequestOptions requestOptions = new ApiClient.RequestOptions();
         // Both timeouts are 240 * 1000 = 240000, set explicitly here, unlike the calls in this
         // class that pass no RequestOptions.
         requestOptions.connectTimeout = 240 * 1000;
         requestOptions.readTimeout = 240 * 1000;
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("cuid", DeviceIdUtils.getCuid(context));
         jsonObject.put("padCode", deviceInfo.getDeviceId());
         jsonObject.put("deviceToken", deviceInfo.getToken());
         jsonObject.put("appId", appId);
         String url = ServerUrl.OLD_GAME_HOST + "/device" + method;
         String response = ApiClient.postSigned(context, url, RequestHelper.encryptPostBody(jsonObject.toString()).getBytes(),
                 requestOptions);
         JSONObject rspObj = new JSONObject(response);
         success = rspObj.getJSONObject("response").optInt("status", -1) == 0;
      } catch (Exception e) {
         // do nothing
      }
      return success;
   }

   /**
    * Missing numeric fields read as 0 and missing strings as empty. Quality tiers come from
    * app.demoAdapt.values and are applied only when at least three are present. If app or
    * demoAdapt is absent, the exception is printed and the DeviceInfo is returned without quality
    * lists.
    */
   private static DeviceInfo parseDeviceInfo(JSONObject object, boolean playQueue) {

      DeviceInfo deviceInfo = new DeviceInfo();
      deviceInfo.setDeviceId(object.optString("padCode"));
      deviceInfo.setStatus(object.optInt("status"));
      deviceInfo.setUsedTime(object.optInt("usedTime"));
      deviceInfo.setTotalTime(object.optInt("totalTime"));
      deviceInfo.setToken(object.optString("deviceToken"));
      // parseQueueInfo can return null, which leaves queue info null when the reply shows no
      // positive ranking.
      if (playQueue) {
         deviceInfo.setQueueInfo(parseQueueInfo(object));
      }

      try {
         JSONObject gameAdapt = object.optJSONObject("app").
                 optJSONObject("demoAdapt");
         JSONArray gameQualityArray = gameAdapt.optJSONArray("values");
         if (gameQualityArray != null && gameQualityArray.length() >= 3) { // 分辨率至少有三档
            List<GameQualityInfo> list = new ArrayList<>();
            for (int i = 0; i < gameQualityArray.length(); i++) {
               GameQualityInfo qualityInfo = parseGameQualityInfo(gameQualityArray.getJSONObject(i));
               // Tiers are numbered by array position, overwriting the resolutionLevel that
               // parseGameQualityInfo derived from resolution. With 3 entries, i = 0, 1, 2 get
               // resolutionLevel 3, 2, 1 and level 1, 2, 3.
               qualityInfo.setResolutionLevel(gameQualityArray.length() - i);
               qualityInfo.setLevel(i + 1);
               list.add(qualityInfo);
            }
            // Sorting uses GameQualityInfo's own ordering, so the order after this line depends on
            // that class and not on the reply order.
            Collections.sort(list);
            //不足四档时，在末尾重复加一次最后一档
            if (list.size() < 4) {
               // Only one copy is appended, so exactly three tiers become four, with the last two
               // slots holding the same object; four or more tiers are left as they are.
               GameQualityInfo fluencyQualityInfo = list.get(list.size() - 1);
               list.add(fluencyQualityInfo);
            }
            // After the lists are stored, the default index is set to 4 minus
            // demoAdapt.defaultIndex, which is 1 when absent: defaultIndex 1 gives 3, and
            // defaultIndex 3 gives 1.
            deviceInfo.setGameQualityInfos(list);
            deviceInfo.setServerGameQualityInfos(list);
            //设置默认档位
            deviceInfo.setDefaultGameQualityIndex(4 - (gameAdapt.optInt("defaultIndex", 1)));

         }
      } catch (Exception e) {
         // Errors in the quality section are only logged; the basic fields set above are still
         // returned.
         e.printStackTrace();
      }
      return deviceInfo;
   }

   /**
    * Copies one tier's fields and keeps the raw JSON; the compression type is fixed at 2 whatever
    * the reply says. resolutionLevel is 5 minus resolution, so resolution 2 gives 3 and resolution
    * 4 gives 1, though parseDeviceInfo overwrites it.
    */
   public static GameQualityInfo parseGameQualityInfo(JSONObject gameQuality) {
      GameQualityInfo qualityInfo = new GameQualityInfo();
      qualityInfo.setRaw(gameQuality);
      qualityInfo.setGOP(gameQuality.optInt("GOP"));
      qualityInfo.setBitRate(gameQuality.optInt("bitRate"));
      qualityInfo.setCompressionType(2);
      qualityInfo.setMaxDescentFrame(gameQuality.optInt("maxDescentFrame"));
      qualityInfo.setMinDescentFrame(gameQuality.optInt("minDescentFrame"));
      qualityInfo.setMaxFrameRate(gameQuality.optInt("maxFrameRate"));
      qualityInfo.setMinFrameRate(gameQuality.optInt("minFrameRate"));
      qualityInfo.setResolution(gameQuality.optInt("resolution"));
      qualityInfo.setResolutionLevel(5 - qualityInfo.getResolution());
      qualityInfo.setSound(gameQuality.optInt("sound"));
      return qualityInfo;
   }

   // 默认的三档画质配置
   private static List<GameQualityInfo> getDefaultList() {
      // Builds three tiers with resolution 2, 3 and 4, bit rates 2048, 4096 and 8192, and
      // resolutionLevel 3, 2 and 1. Each step up in resolution doubles the bit rate and lowers the
      // level, and all other fields are shared.
      List<GameQualityInfo> list = new ArrayList<>();
      for (int i = 0; i < 3; i++) {
         GameQualityInfo qualityInfo = new GameQualityInfo();
         qualityInfo.setGOP(50);
         qualityInfo.setCompressionType(2);
         qualityInfo.setMaxDescentFrame(1);
         qualityInfo.setMaxFrameRate(25);
         qualityInfo.setMinDescentFrame(1);
         qualityInfo.setMinFrameRate(20);
         qualityInfo.setResolution(2 + i);
         if (i == 0) {
            qualityInfo.setBitRate(2048);
            qualityInfo.setResolutionLevel(3);
         } else if (i == 1) {
            qualityInfo.setBitRate(4096);
            qualityInfo.setResolutionLevel(2);
         } else if (i == 2) {
            qualityInfo.setBitRate(8192);
            qualityInfo.setResolutionLevel(1);
         }
         qualityInfo.setSound(1);
         list.add(qualityInfo);
      }
      return list;
   }

   /**
    * Returns null unless queueRanking is positive. A missing ranking defaults to -1 and so also
    * yields null, as does 0.
    */
   private static QueueRankInfoInner parseQueueInfo(JSONObject data) {
      QueueRankInfoInner queueRankInfo = new QueueRankInfoInner();
      queueRankInfo.queueRanking = data.optInt("queueRanking", -1);
      queueRankInfo.playQueueCount = data.optInt("playQueueCount", -1);
      queueRankInfo.queueWaitTime = data.optInt("queueWaitTime");
      queueRankInfo.supportPlayQueue = data.optBoolean("supportPlayQueue");
      if (queueRankInfo.queueRanking > 0) {
         return queueRankInfo;
      }
      return null;
   }

   /**
    * Posts a device's padCode and token to /pip/search/release. It returns true only when
    * response.status is 0; any exception, including one from a null deviceInfo, gives false.
    */
   public static boolean releaseCloudPhone(Context context, DeviceInfo deviceInfo) {
      ApiClient.RequestOptions requestOptions;
      JSONObject jsonObject;
      try {
         requestOptions = new ApiClient.RequestOptions();
         requestOptions.connectTimeout = 240 * 1000;
         requestOptions.readTimeout = 240 * 1000;
         jsonObject = new JSONObject();
         jsonObject.put("cuid", DeviceIdUtils.getCuid(context));
         jsonObject.put("padCode", deviceInfo.getDeviceId());
         jsonObject.put("deviceToken", deviceInfo.getToken());
         String response = ApiClient.postSigned(context, ServerUrl.OLD_GAME_HOST + "/pip/search/release", RequestHelper.encryptPostBody(jsonObject.toString()).getBytes(),
                 requestOptions);
         JSONObject rspObj = new JSONObject(response);
         return rspObj.getJSONObject("response").optInt("status", -1) == 0;
      } catch (Exception e) {
         // do nothing
      }
      return false;
   }

   /**
    * Reads only the identity, status and time fields from the reply. The quality profile is fixed:
    * compression type 0 unlike the 2 used for tiers, resolutionLevel 3, and default index 1.
    */
   private static DeviceInfo parsePhoneDeviceInfo(JSONObject object) {
      DeviceInfo info = new DeviceInfo();
      info.setDeviceId(object.optString("padCode"));
      info.setStatus(object.optInt("status"));
      info.setUsedTime(object.optInt("usedTime"));
      info.setTotalTime(object.optInt("totalTime"));
      info.setToken(object.optString("deviceToken"));
      info.setDefaultGameQualityIndex(1);
      GameQualityInfo gameQualityInfo = new GameQualityInfo();
      info.setCompatGameQualityInfo(gameQualityInfo);
      gameQualityInfo.setGOP(50);
      gameQualityInfo.setBitRate(2048);
      gameQualityInfo.setCompressionType(0);
      gameQualityInfo.setMaxDescentFrame(1);
      gameQualityInfo.setMaxFrameRate(25);
      gameQualityInfo.setMinDescentFrame(1);
      gameQualityInfo.setMinFrameRate(20);
      gameQualityInfo.setResolutionLevel(3);
      gameQualityInfo.setSound(1);
      return info;
   }
}
