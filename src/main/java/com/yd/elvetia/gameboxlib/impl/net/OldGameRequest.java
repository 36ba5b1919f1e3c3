/*
 * Fetches game catalogue entries from OLD_GAME_HOST + "/apps" by page, by app id or by package
 * name, each time sending the URL-encoded cuid. Every element of response.apps is mapped to a
 * GameInfoInner through parseGameInfo. The list queries return null on any failure but an empty
 * list when the server has no apps, so callers can tell the two apart. The single-id query returns
 * null in both cases.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;

import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.ApiClient;
import elvetia.gamebox.DeviceIdUtils;

public class OldGameRequest {

   private static final String TAG = "OldGameRequest";

   public static List<GameInfoInner> queryGameInfos(Context context, int pageNo, int pageSize) {

      List<GameInfoInner> list = new ArrayList<>();
      // pageNo is taken as 1-based and sent 0-based, so pageNo 1 with pageSize 20 sends
      // start=0&limit=20.
      pageNo--;
      try {
         String response = ApiClient.getWithQuery(context, ServerUrl.OLD_GAME_HOST + "/apps",
                 "start=" + pageNo + "&limit=" + pageSize + "&cuid=" + URLEncoder.encode(DeviceIdUtils.getCuid(context)));
         JSONObject result = new JSONObject(response);

         // getJSONArray throws when apps is missing, and a missing response object throws too, so
         // both cases return null rather than an empty list.
         JSONArray apps = result.optJSONObject("response").getJSONArray("apps");
         if (apps != null && apps.length() > 0) {
            for (int i = 0; i < apps.length(); i++) {
               list.add(parseGameInfo(apps.optJSONObject(i)));
            }
         }
      } catch (Exception e) {
         return null;
      }
      return list;

   }

   /**
    * Returns only the first matching app, or null when none match or the request fails.
    */
   public static GameInfoInner queryGameInfo(Context context, int gid) {

      GameInfoInner gameInfo = null;
      try {
         String response = ApiClient.getWithQuery(context, ServerUrl.OLD_GAME_HOST + "/apps",
                 "appid=" + gid + "&cuid=" + URLEncoder.encode(DeviceIdUtils.getCuid(context)));
         JSONObject result = new JSONObject(response);

         JSONArray apps = result.optJSONObject("response").getJSONArray("apps");
         if (apps != null && apps.length() > 0) {
            gameInfo = parseGameInfo(apps.getJSONObject(0));
         }
      } catch (Exception e) {
         // do nothing
      }

      return gameInfo;
   }

   /**
    * Can return several apps for one package name; the query also sends status=0.
    */
   public static List<GameInfoInner> queryGameInfo(Context context, String pkgName) {

      List<GameInfoInner> list = new ArrayList<>();
      try {
         String response = ApiClient.getWithQuery(context, ServerUrl.OLD_GAME_HOST + "/apps",
                 "pkgname=" + pkgName + "&status=0&cuid=" + URLEncoder.encode(DeviceIdUtils.getCuid(context)));
         JSONObject result = new JSONObject(response);

         JSONArray apps = result.optJSONObject("response").getJSONArray("apps");
         if (apps != null && apps.length() > 0) {
            for (int i = 0; i < apps.length(); i++) {
               list.add(parseGameInfo(apps.optJSONObject(i)));
            }
         }
      } catch (Exception e) {
         return null;
      }

      return list;
   }

   /**
    * Missing fields fall back to 0 or an empty string. Carousel URLs are set only when appCarousel
    * has entries, otherwise the snapshot list is left unset. A JSONException while reading them
    * returns the object with the fields already filled.
    */
   private static GameInfoInner parseGameInfo(JSONObject app) {
      GameInfoInner gameInfo = new GameInfoInner();
      try {
         gameInfo.setGid(app.optInt("id"));
         gameInfo.setPkgName(app.optString("pkgName"));
         gameInfo.setName(app.optString("name"));
         gameInfo.setSize(app.optInt("size"));
         gameInfo.setIconUrl(app.optString("logo"));
         gameInfo.setBannerUrl(app.optString("banner"));
         gameInfo.setDescription(app.optString("intro"));
         gameInfo.setDownloadUrl(app.optString("downloadUrl"));
         gameInfo.setPlayCount(app.optInt("launchCount"));
         gameInfo.setTotalTime(app.optInt("totalTime"));
         gameInfo.setUsedTime(app.optInt("usedTime"));
         gameInfo.setDemoPkgName(app.optString("demoPkgName"));
         JSONArray snapshotArray = app.optJSONArray("appCarousel");
         if (snapshotArray != null && snapshotArray.length() > 0) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < snapshotArray.length(); i++) {
               String url = snapshotArray.getString(i);
               list.add(url);
            }
            gameInfo.setSnapshotUrl(list);
         }
      } catch (JSONException e) {
         return gameInfo;
      }
      return gameInfo;
   }
}
