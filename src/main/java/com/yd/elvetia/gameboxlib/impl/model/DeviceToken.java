/*
 * Holds a game id and a token text and converts them to and from a JSON object with keys gid and
 * token. For any non-empty token, parsePasToken reads back what buildJson wrote.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备令牌: 游戏 id 与设备信息(DeviceInfo.buildJson 的文本)
 */
public class DeviceToken {
    private static final String KEY_GID = "gid";
    private static final String KEY_TOKEN = "token";

    private int gid;
    private String token;

    public void setGid(int gid) {
        this.gid = gid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static String buildJson(DeviceToken deviceToken) {
        JSONObject json = new JSONObject();
        try {
            // Putting a null token removes the key, so such output parses back as null.
            json.put(KEY_GID, deviceToken.gid);
            json.put(KEY_TOKEN, deviceToken.token);
        } catch (JSONException e) {
            // The exception is only printed, and the method still returns whatever was put so far.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 解析 buildJson 生成的文本, 无法解析或没有令牌时返回 null
     */
    public static DeviceToken parsePasToken(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            String token = json.optString(KEY_TOKEN);
            // A missing token key and an empty token are both rejected.
            if (TextUtils.isEmpty(token)) {
                return null;
            }
            DeviceToken deviceToken = new DeviceToken();
            // A missing or non-numeric gid becomes 0 rather than failing the parse.
            deviceToken.gid = json.optInt(KEY_GID);
            deviceToken.token = token;
            return deviceToken;
        } catch (JSONException e) {
            return null;
        }
    }
}
