/*
 * Stores per-session cloud phone device info in private SharedPreferences, one entry per session
 * id. Values are written through TokenCodec.encode and read back still encoded.
 */
package com.yd.elvetia.gameboxlib.impl;

import android.content.Context;
import android.content.SharedPreferences;

import elvetia.gamebox.TokenCodec;

/**
 * 本地配置: 按会话保存云手机设备信息, 以 TokenCodec 编码存放
 */
public class AppConfigMgr {
    private static final String SP_NAME = "gamebox_app_config";
    /**
     * The session id is appended to this prefix. A null session id yields a key ending in the text
     * null.
     */
    private static final String KEY_CLOUD_PHONE_TOKEN = "cloud_phone_token_";

    private static SharedPreferences getPreferences(Context context) {
        // Using the application context means an Activity passed in is not held by the
        // preferences.
        return context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 返回编码后的设备信息, 未保存时为 null
     */
    public static String getCloudPhoneToken(Context context, String sessionId) {
        return getPreferences(context).getString(KEY_CLOUD_PHONE_TOKEN + sessionId, null);
    }

    public static void setCloudPhoneToken(Context context, String sessionId, String json) {
        // apply writes to disk asynchronously, but a get right afterwards already sees the new
        // value in memory.
        getPreferences(context).edit().putString(KEY_CLOUD_PHONE_TOKEN + sessionId, TokenCodec.encode(json)).apply();
    }
}
