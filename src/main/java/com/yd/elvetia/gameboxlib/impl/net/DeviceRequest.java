/*
 * Builds JSON requests to the cloud-device backend to acquire a device, report device properties,
 * run device operations and page through device status, and turns the replies into model objects.
 * Both acquireDevice overloads post to the connect endpoint and unwrap the reply with
 * ResponseParser. They then pass the status and data to the private parseDeviceInfo, which fills a
 * DeviceInfo using parseQueueInfo, parseGameQualityInfo and getDefaultList. Each request method
 * catches its own exceptions, so callers get null, false, an empty or partial list, or nothing
 * back instead of an error. All members are static and keep no state between calls.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.DeviceStateInfo;
import com.yd.elvetia.gameboxlib.GameInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import elvetia.gamebox.ApiClient;
import elvetia.gamebox.DeviceIdUtils;
import elvetia.gamebox.GameLog;
import elvetia.gamebox.ResponseParser;

public class DeviceRequest {

    private static final String TAG = "DeviceRequest";

    private static final int RESPONSE_CODE_SUCCESS = 0;
    /**
     * parseDeviceInfo maps this server status to DeviceInfo status 2; every other non-zero status
     * maps to 1.
     */
    private static final int RESPONSE_CODE_TIME_OUT = 5804003;
    private static final int RESPONSE_CODE_NO_DEVICE = 5803002;

    /**
     * Requests a device for the given game and returns null if building the body, posting or
     * parsing throws. joinQueue is sent as 0 when supportPreCount is true and as 1 otherwise. The
     * same flag tells parseQueueInfo which queue field to read.
     */
    public static DeviceInfo acquireDevice(Context context, GameInfo gameInfo, boolean supportPreCount, DeviceInfo.DeviceType type, HashMap<String, String> ext) {

        DeviceInfo deviceInfo = null;
        try {
            JSONObject postParam = new JSONObject();
            postParam.put("userId", DeviceIdUtils.getDeviceId(context));
            postParam.put("padType", type.getType());
            postParam.put("appId", String.valueOf(gameInfo.gid));
            // uuid is sent only when both userID and uuid are non-empty, joined with a bar, e.g.
            // userID 42 and uuid abc give "42|abc".
            if (!TextUtils.isEmpty(gameInfo.userID) && !TextUtils.isEmpty(gameInfo.uuid)) {
                postParam.put("uuid", gameInfo.userID + "|" + gameInfo.uuid);// userId + uuid
            }
            postParam.put("joinQueue", supportPreCount ? 0 : 1);

            // Only the scriptUrl and params keys of ext are forwarded; any other key in the map is
            // ignored.
            if (ext != null) {
                if (ext.containsKey("scriptUrl")) {
                    postParam.put("scriptUrl", ext.get("scriptUrl"));
                }
                if (ext.containsKey("params")) {
                    postParam.put("params", ext.get("params"));
                }
            }

            String ret = ApiClient.postWithContentType(context, ServerUrl.DEVICE_CONNECT_URL, postParam.toString(), "application/json;charset=utf-8");
            ResponseParser.Response rp = ResponseParser.parseResponse(ret);
            // parseDeviceInfo runs even for a non-zero server status, so a failed request that
            // still returns a body gives a DeviceInfo with status 1 or 2 rather than null.
            deviceInfo = parseDeviceInfo(rp.status, rp.data, supportPreCount);
        } catch (Exception ignored) {

        }
        return deviceInfo;
    }


    /**
     * 指定的云机连接设备
     *
     * @param ext     额外参数[scriptUrl/params]
     */

    public static DeviceInfo acquireDevice(Context context, String padCode, HashMap<String, String> ext) {
        DeviceInfo deviceInfo = null;
        try {
            JSONObject postParam = new JSONObject();
            postParam.put("userId", DeviceIdUtils.getDeviceId(context));
            // padType is fixed at 1 for a device picked by padCode, and false is passed as
            // isPreCount below, so any queue ranking is read from the preCount field.
            postParam.put("padType", 1);
            postParam.put("padCode", padCode);// 云机编码
            if (ext != null) {
                if (ext.containsKey("scriptUrl")) {
                    postParam.put("scriptUrl", ext.get("scriptUrl"));
                }
                if (ext.containsKey("params")) {
                    postParam.put("params", ext.get("params"));
                }
            }

            String ret = ApiClient.postWithContentType(context, ServerUrl.DEVICE_CONNECT_URL, postParam.toString(), "application/json;charset=utf-8");
            ResponseParser.Response rp = ResponseParser.parseResponse(ret);
            deviceInfo = parseDeviceInfo(rp.status, rp.data, false);
        } catch (Exception ignored) {
        }
        return deviceInfo;
    }

    /**
     * 上报模拟的设备信息
     */
    public static void mockDeviceInfo(Context context, String padCode, Map<String, String> params) {

        try {
            JSONObject postParam = new JSONObject();
            postParam.put("padCode", padCode);
            // Each map entry becomes a top-level key next to padCode; an entry named padCode
            // replaces the argument's value because it is put afterwards.
            if (params != null && params.size() > 0) {
                for (String keyName : params.keySet()) {
                    postParam.put(keyName, params.get(keyName));
                }
            }
            // The body goes through RequestHelper.encryptPostBody before posting; the reply is not
            // read, and any failure is dropped silently.
            ApiClient.postString(context, ServerUrl.GAME_HOST + "/device/baseinfo", RequestHelper.encryptPostBody(postParam.toString()));
        } catch (Exception ignored) {
        }

    }


    /**
     * 操作云机
     *
     * @param url 接在 /device 之后的接口路径
     */

    public static boolean operateDevice(Context context, String url, GameInfoInner gameInfo, DeviceInfo deviceInfo, HashMap<String, Object> params) {

        // Returns true once the reply text parses as a JSON object, without looking at its
        // contents. A null deviceInfo or gameInfo, a failed post or an unparsable reply all end in
        // the catch and give false.
        try {
            JSONObject postParam = new JSONObject();
            postParam.put("userId", DeviceIdUtils.getDeviceId(context));
            postParam.put("padCode", deviceInfo.getDeviceId());
            if (!TextUtils.isEmpty(gameInfo.getUserID()) && !TextUtils.isEmpty(gameInfo.getUuid())) {
                postParam.put("uuid", gameInfo.getUserID() + "|" + gameInfo.getUuid());// userId + uuid
            }
            if (params != null) {
                if (params.containsKey("scriptUrl")) {
                    postParam.put("scriptUrl", params.get("scriptUrl"));
                }
                if (params.containsKey("params")) {
                    postParam.put("params", params.get("params"));
                }
                // params holds Object values, so delayTime and the other keys keep whatever type
                // the caller supplied when they are put into the JSON body.
                if (params.containsKey("delayTime")) {
                    postParam.put("delayTime", params.get("delayTime"));
                }
            }

            // url is appended directly after the /device path segment, e.g. "/restart" posts to
            // GAME_HOST + "/device/restart".
            String ret = ApiClient.postWithContentType(context, ServerUrl.GAME_HOST + "/device" + url, postParam.toString(), "application/json;charset=utf-8");
            new JSONObject(ret).optJSONObject("response");
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 查询全局云机状态信息 支持通过设备号进行查询
     * 调用/device/list/page接口
     * <p>
     * 返回DeviceStateInfo列表对象
     *
     * @param pageNo          页码
     * @param pageSize        页面大小
     * @param isSupportMirror 是否进入投屏页面查询
     */
    public static List<DeviceStateInfo> queryDeviceList(Context context, String padCodes, int isSupportMirror, int pageNo, int pageSize) {
        // The list is created up front, so this method returns a non-null list on every path.
        List<DeviceStateInfo> results = new ArrayList<DeviceStateInfo>();
        try {
            StringBuilder url = new StringBuilder();
            Map<String, Object> params = new HashMap<>();

            // The query string and the params map given to getSigned carry the same keys and
            // values; padCodes is added to both only when it is non-empty.
            url.append("pageNo=" + pageNo);
            url.append("&pageSize=" + pageSize);
            params.put("pageNo", pageNo);
            params.put("pageSize", pageSize);
            if (!TextUtils.isEmpty(padCodes)) {
                url.append("&padCodes=" + padCodes);
                params.put("padCodes", padCodes);
            }
            url.append("&isSupportMirror=" + isSupportMirror);
            params.put("isSupportMirror", isSupportMirror);

            String ret = ApiClient.getSigned(context, ServerUrl.GAME_HOST + "/device/list/page", url.toString(), params);
            JSONArray deviceArray = new JSONObject(ret).optJSONArray("data");
            // A missing or empty data array yields the empty list.
            if (deviceArray == null || deviceArray.length() <= 0) {
                return results;
            }
            for (int i = 0; i < deviceArray.length(); i++) {
                results.add(parseDeviceStateInfo(deviceArray.optJSONObject(i)));
            }

        } catch (Exception e) {
            // Any exception, including a null array element reaching parseDeviceStateInfo, returns
            // the entries added so far, which may be none or only some.
            return results;
        }
        return results;
    }

    /**
     * 解析DeviceStateInfo对象
     */

    private static DeviceStateInfo parseDeviceStateInfo(JSONObject data) {
        // Missing fields fall back to 0 or the empty string through optInt and optString.
        DeviceStateInfo result = new DeviceStateInfo();
        result.padStatus = data.optInt("padStatus");
        result.id = data.optInt("id");
        result.padCode = data.optString("padCode");
        result.idcAddress = data.optString("idcAddress");
        return result;
    }

    /**
     * Parses a payload that has already been unwrapped, treating the server status as success.
     * Status therefore becomes 0 when connectInfo is present and 1 otherwise.
     */
    public static DeviceInfo parseDeviceInfo(JSONObject jsonObject, boolean isPreCount) {
        return parseDeviceInfo(RESPONSE_CODE_SUCCESS, jsonObject, isPreCount);
    }

    /**
     * 分析获取云机返回的数据
     * 状态: 0 成功, 1 失败, 2 超时
     */

    private static DeviceInfo parseDeviceInfo(int status, JSONObject jsonObject, boolean isPreCount) {

        // A null payload yields a DeviceInfo with status 1 and no other fields set.
        DeviceInfo deviceInfo = new DeviceInfo();
        if (jsonObject == null) {
            deviceInfo.setStatus(1);
            return deviceInfo;
        }

        int infoStatus;
        JSONObject connectInfo = jsonObject.optJSONObject("connectInfo");
        // Traced cases: server status 0 with connectInfo gives 0; status 0 without connectInfo
        // gives 1; 5804003 gives 2; 5803002 or any other code gives 1.
        if (status == RESPONSE_CODE_SUCCESS) {
            infoStatus = connectInfo != null ? 0 : 1;
        } else {
            infoStatus = status == RESPONSE_CODE_TIME_OUT ? 2 : 1;
        }
        deviceInfo.setStatus(infoStatus);

        // Connection fields are copied whenever connectInfo exists, even if the server status was
        // not success.
        if (connectInfo != null) {
            deviceInfo.setDeviceId(connectInfo.optString("padCode"));
            deviceInfo.setGroupId(connectInfo.optInt("groupId"));
            deviceInfo.setToken(connectInfo.optString("deviceToken"));
        }

        // parseQueueInfo returns null unless the ranking it picks is positive, so setQueueInfo may
        // receive null here.
        JSONObject queueInfo = jsonObject.optJSONObject("queueInfo");
        if (queueInfo != null) {
            deviceInfo.setQueueInfo(parseQueueInfo(queueInfo, isPreCount));
        }
        JSONObject appSetting = jsonObject.optJSONObject("appSetting");
        if (appSetting != null) {
            try {
                // settingLevel defaults to 1 when absent and becomes the default quality index
                // only if the list below is accepted.
                int defIndex = appSetting.optInt("settingLevel", 1);

                JSONArray settingList = appSetting.optJSONArray("appSettingList");

                // With fewer than three entries nothing is set here, neither the quality lists nor
                // the default index.
                if (settingList != null && settingList.length() >= 3) {
                    List<GameQualityInfo> gameQualityInfoList = new ArrayList<GameQualityInfo>();
                    for (int i = 0; i < settingList.length(); i++) {
                        gameQualityInfoList.add(parseGameQualityInfo(settingList.getJSONObject(i)));
                    }
                    // Entries are sorted by GameQualityInfo's natural ordering. A list of exactly
                    // three then gets its last element appended again, e.g. [a, b, c] becomes [a,
                    // b, c, c], so at least four entries are stored.
                    Collections.sort(gameQualityInfoList);
                    if (gameQualityInfoList.size() < 4) {
                        gameQualityInfoList.add(gameQualityInfoList.get(gameQualityInfoList.size() - 1));
                    }

                    // The same list reference is passed to both the current and the server quality
                    // setters.
                    deviceInfo.setGameQualityInfos(gameQualityInfoList);
                    deviceInfo.setServerGameQualityInfos(gameQualityInfoList);
                    deviceInfo.setDefaultGameQualityIndex(defIndex);
                }
            } catch (Exception e) {
                // A non-object element makes getJSONObject throw; the quality fields stay unset,
                // but the DeviceInfo is still returned.
                GameLog.error(TAG, "parseDeviceInfo() error!", e);

            }
        } else {
            // Without appSetting the default index is 3 and the template from getDefaultList is
            // used; the server quality list is not set in this branch.
            deviceInfo.setDefaultGameQualityIndex(3);
            deviceInfo.setGameQualityInfos(getDefaultList());
        }
        return deviceInfo;
    }


    /**
     * 生成默认的画质参数模板
     */
    private static List<GameQualityInfo> getDefaultList() {
        // Builds three entries that share GOP 50, compression type 2, frame rates 20 to 25, drop
        // frames 1 and sound 1; the loop runs i = 0, 1, 2.
        List<GameQualityInfo> list = new ArrayList<GameQualityInfo>();
        for (int i = 0; i < 3; i++) {
            GameQualityInfo gameQualityInfo = new GameQualityInfo();
            gameQualityInfo.setGOP(50);
            gameQualityInfo.setCompressionType(2);
            gameQualityInfo.setMaxDescentFrame(1);
            gameQualityInfo.setMaxFrameRate(25);
            gameQualityInfo.setMinDescentFrame(1);
            gameQualityInfo.setMinFrameRate(20);
            // i = 0, 1, 2 gives resolution 4, 3, 2, paired below with bit rate 8192, 4096, 2048
            // and resolution level 1, 2, 3.
            gameQualityInfo.setResolution(4 - i);

            if (i == 3) {
                gameQualityInfo.setBitRate(4096);
                gameQualityInfo.setResolutionLevel(4);
            } else if (i == 2) {
                gameQualityInfo.setBitRate(2048);
                gameQualityInfo.setResolutionLevel(3);
            } else if (i == 1) {
                gameQualityInfo.setBitRate(4096);
                gameQualityInfo.setResolutionLevel(2);
            } else if (i == 0) {
                gameQualityInfo.setBitRate(8192);
                gameQualityInfo.setResolutionLevel(1);
            }
            gameQualityInfo.setSound(1);

            list.add(gameQualityInfo);
        }

        return list;
    }

    /**
     * Converts one appSettingList entry and keeps the raw JSON. The resolution key feeds both
     * resolution level and resolution, defaulting to 3, while level is read on its own; other
     * missing numbers become 0.
     */
    public static GameQualityInfo parseGameQualityInfo(JSONObject jsonObject) {
        GameQualityInfo gameQualityInfo = new GameQualityInfo();
        gameQualityInfo.setRaw(jsonObject);
        gameQualityInfo.setResolutionLevel(jsonObject.optInt("resolution", 3));
        gameQualityInfo.setResolution(jsonObject.optInt("resolution", 3));
        gameQualityInfo.setGOP(jsonObject.optInt("gop"));
        gameQualityInfo.setBitRate(jsonObject.optInt("codeRate"));
        gameQualityInfo.setCompressionType(jsonObject.optInt("compactedType"));
        gameQualityInfo.setMaxDescentFrame(jsonObject.optInt("maxDropFrame"));
        gameQualityInfo.setMinDescentFrame(jsonObject.optInt("minDropFrame"));
        gameQualityInfo.setMaxFrameRate(jsonObject.optInt("maxFrameRate"));
        gameQualityInfo.setMinFrameRate(jsonObject.optInt("minFrameRate"));
        gameQualityInfo.setSound(jsonObject.optInt("voiceStatus"));
        gameQualityInfo.setLevel(jsonObject.optInt("level"));
        return gameQualityInfo;
    }

    /**
     * 解析 token 中的画质参数
     */
    public static GameQualityInfo parseGameQualityInfoToken(JSONObject jsonObject) {
        GameQualityInfo gameQualityInfo = new GameQualityInfo();
        gameQualityInfo.setRaw(jsonObject);
        // Here the resolution level comes from level with default -1, unlike parseGameQualityInfo,
        // which takes it from resolution.
        gameQualityInfo.setResolutionLevel(jsonObject.optInt("level", -1));
        gameQualityInfo.setGOP(jsonObject.optInt("gop"));
        gameQualityInfo.setBitRate(jsonObject.optInt("codeRate"));
        // compactedType is applied after compressionType, so it wins when both keys are present;
        // with neither key, the compression type is not set here.
        if (jsonObject.has("compressionType")) {
            gameQualityInfo.setCompressionType(jsonObject.optInt("compressionType", 2));
        }
        if (jsonObject.has("compactedType")) {
            gameQualityInfo.setCompressionType(jsonObject.optInt("compactedType", 2));
        }
        gameQualityInfo.setMaxDescentFrame(jsonObject.optInt("maxDropFrame"));
        gameQualityInfo.setMinDescentFrame(jsonObject.optInt("minDropFrame"));
        gameQualityInfo.setMaxFrameRate(jsonObject.optInt("maxFrameRate"));
        gameQualityInfo.setMinFrameRate(jsonObject.optInt("minFrameRate"));
        gameQualityInfo.setResolution(jsonObject.optInt("resolution"));//分辨率
        gameQualityInfo.setSound(jsonObject.optInt("voiceStatus"));
        return gameQualityInfo;
    }

    /**
     * Keeps the result only when the chosen ranking is positive. With isPreCount true the ranking
     * comes from queueRanking, otherwise from preCount. E.g. preCount 3 gives ranking 3, while a
     * missing key gives -1 and the method returns null.
     */
    public static QueueRankInfoInner parseQueueInfo(JSONObject jsonObject, boolean isPreCount) {
        QueueRankInfoInner inner = new QueueRankInfoInner();
        inner.queueRanking = isPreCount ? jsonObject.optInt("queueRanking", -1) : jsonObject.optInt("preCount", -1);
        inner.playQueueCount = jsonObject.optInt("playQueueCount", -1);
        inner.queueWaitTime = jsonObject.optInt("queueWaitTime");
        inner.supportPlayQueue = jsonObject.optBoolean("supportPlayQueue");
        return inner.queueRanking > 0 ? inner : null;
    }


}
