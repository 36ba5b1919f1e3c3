/*
 * Fetches paged game records from the game list endpoint and maps each JSON entry to a
 * GameInfoInner. queryGameInfo and the short queryGameInfos overload both delegate to the full
 * queryGameInfos. That method builds a query string and a matching parameter map, calls
 * ApiClient.getSigned and converts the data array with parseGameInfo. Failures surface as null
 * rather than as exceptions.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.ApiClient;

public class GameRequest {

    private static final String TAG = "GameRequest";

    /**
     * 根据游戏gid查询游戏信息
     */
    public static GameInfoInner queryGameInfo(Context context, int gid) {

        // Looks the game up as page 1 of size 1, filtered by id. Returns null when the query fails
        // or matches nothing, otherwise the first and only record.
        List<GameInfoInner> results = queryGameInfos(context, 1, 1, String.valueOf(gid), null, null);
        if (results == null || results.isEmpty()) {
            return null;
        }
        return results.get(0);
    }


    public static List<GameInfoInner> queryGameInfos(Context context, int pageNo, int pageSize) {
        // Unfiltered page; like the full overload, it returns null on failure.
        return queryGameInfos(context, pageNo, pageSize, null, null, null);
    }

    /**
     * 查询游戏列表信息
     *
     * @param pageNo      页码
     * @param pageSize    页码大小
     * @param id          可为空
     * @param packageName 可为空
     * @param name        可为空
     */
    public static List<GameInfoInner> queryGameInfos(Context context, int pageNo, int pageSize, String id, String packageName, String name) {

        List<GameInfoInner> results = new ArrayList<GameInfoInner>();
        try {
            StringBuilder url = new StringBuilder();
            Map<String, Object> params = new HashMap<>();

            // Each optional filter is added only when non-empty, to both the query string and the
            // params map under the same key; values are appended as given.
            url.append("pageNo=" + pageNo);
            url.append("&pageSize=" + pageSize);
            params.put("pageNo", pageNo);
            params.put("pageSize", pageSize);
            if (!TextUtils.isEmpty(id)) {
                url.append("&id=" + id);
                params.put("id", id);
            }
            if (!TextUtils.isEmpty(packageName)) {
                url.append("&packageName=" + packageName);
                params.put("packageName", packageName);
            }
            if (!TextUtils.isEmpty(name)) {
                url.append("&name=" + name);
                params.put("name", name);
            }
            String ret = ApiClient.getSigned(context, ServerUrl.GAME_LIST_URL, url.toString(), params);
            // getJSONArray throws when data is missing or not an array, which ends in the catch
            // and returns null; an empty array returns an empty list.
            JSONArray gameArray = new JSONObject(ret).getJSONArray("data");
            if (gameArray == null || gameArray.length() <= 0) {
                return results;
            }

            for (int i = 0; i < gameArray.length(); i++) {
                results.add(parseGameInfo(gameArray.optJSONObject(i)));
            }

        } catch (Exception e) {
            // Any failure, including a null element reaching parseGameInfo, discards the partial
            // results and returns null, unlike DeviceRequest.queryDeviceList, which returns what
            // it has.
            return null;
        }
        return results;
    }

    /**
     * 解析GameInfo对象
     */

    private static GameInfoInner parseGameInfo(JSONObject data) {
        GameInfoInner gameInfoInner = new GameInfoInner();
        try {

            // Missing fields become 0 or the empty string, and packageName fills both the package
            // name and the demo package name.
            gameInfoInner.setGid(data.optInt("id"));
            gameInfoInner.setPkgName(data.optString("packageName"));
            gameInfoInner.setName(data.optString("name"));
            gameInfoInner.setSize(data.optInt("size"));
            gameInfoInner.setIconUrl(data.optString("logoUrl"));
            gameInfoInner.setBannerUrl(data.optString("bannerUrl"));
            gameInfoInner.setDescription(data.optString("desc"));// 描述
            gameInfoInner.setDownloadUrl(data.optString("downloadUrl"));// 下载地址
            gameInfoInner.setPlayCount(data.optInt("launchCount"));// 启动次数
            gameInfoInner.setTotalTime(data.optInt("totalTime"));
            gameInfoInner.setUsedTime(data.optInt("usedTime"));
            gameInfoInner.setDemoPkgName(data.optString("packageName"));

            JSONArray screenshots = data.optJSONArray("appCarousel");
            // Snapshot URLs are set only for a non-empty appCarousel. A JSONException while
            // reading it keeps the fields already filled and leaves no snapshot list.
            if (screenshots != null && screenshots.length() > 0) {
                List<String> snapUrls = new ArrayList<>();
                for (int r = 0; r < screenshots.length(); r++) {
                    String snapUrl = screenshots.getString(r);
                    snapUrls.add(snapUrl);
                }
                gameInfoInner.setSnapshotUrl(snapUrls);// 轮播图的链接
            }
        } catch (JSONException e) {
        }
        return gameInfoInner;
    }

}
