/*
 * Holds the SDK's credentials, channel values and endpoint URLs as mutable statics shared by the
 * request classes. Each init overload stores the credentials, picks a base host, passes the
 * credentials and channel to ApiClient, and calls initUrl, which rebuilds every derived URL from
 * the host. Requests read these fields when they run, so init must happen before the first
 * request. Until then the URLs use the built-in production host.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.text.TextUtils;

import elvetia.gamebox.ApiClient;
import elvetia.gamebox.LcConfig;

public class ServerUrl {

    private static String SERVER_HOST = "https://api-host.example/";


    public static String HTTP_API_APPKEY;
    public static String HTTP_API_APPSECRET;

    public static String DISTRIBUTE_CHANNEL;
    public static String SUB_CHANNEL;

    public static boolean IS_NEW_PASS = true;

    /**
     * Static fields initialize in declaration order, so GAME_HOST is ready before the URL fields
     * at the end of the class are built from it.
     */
    public static String GAME_HOST = ServerUrl.SERVER_HOST + "api" + "/armcmapi/sdk" + "/v1";

    public static void init(String appkey, String appsecret, String dc) {
        // Shorthand for the four-argument init with isNewPass true, which always starts from the
        // production host.
        init(appkey, appsecret, dc, true);
    }

    public static void init(String appkey, String appsecret, String dc, boolean isNewPass) {
        HTTP_API_APPKEY = appkey;
        HTTP_API_APPSECRET = appsecret;
        IS_NEW_PASS = isNewPass;
        SERVER_HOST = "https://api-host.example/";
        initUrl();

        ApiClient.setAppCredentials(appkey, appsecret);
        ApiClient.setDc(dc);
        DISTRIBUTE_CHANNEL = dc;
    }

    /**
     * With isProduct false, isNewPass chooses between two test hosts; with isProduct true it
     * matches the four-argument init.
     */
    public static void init(String appkey, String appsecret, String dc, boolean isNewPass, boolean isProduct) {
        HTTP_API_APPKEY = appkey;
        HTTP_API_APPSECRET = appsecret;
        IS_NEW_PASS = isNewPass;
        //是否是正式环境
        if (!isProduct) {
            if (isNewPass) {
                SERVER_HOST = "http://10.117.142.17:8788/";
            } else {
                SERVER_HOST = "http://sandbox-host.example/";
            }
        } else {
            SERVER_HOST = "https://api-host.example/";
        }
        initUrl();

        ApiClient.setAppCredentials(appkey, appsecret);
        ApiClient.setDc(dc);
        DISTRIBUTE_CHANNEL = dc;
    }

    /**
     * Set, this system property replaces the host that init chose, for example http://127.0.0.1:8080/.
     */
    public static final String SERVER_HOST_PROPERTY = "gamebox.server.url";

    private static void initUrl() {
        // A set property wins over the host chosen by init. Its value must end with a slash, as
        // the built-in hosts do, because "api" is appended directly; otherwise every derived URL
        // is malformed.
        SERVER_HOST = System.getProperty(SERVER_HOST_PROPERTY, SERVER_HOST);
        GAME_HOST = SERVER_HOST + "api" + "/armcmapi/sdk" + "/v1";
        OLD_GAME_HOST = SERVER_HOST + "api" + "/v1";
        REPORT_URL = GAME_HOST + "/report/android";
        GAME_LIST_URL = GAME_HOST + "/app/list/page";
        DEVICE_CONNECT_URL = GAME_HOST + "/device/connect/apply";
        QUEUE_JOIN_URL = GAME_HOST + "/queue/join";
        QUEUE_INFO_URL = GAME_HOST + "/queue/info";
        QUEUE_JUMP_URL = GAME_HOST + "/queue/jump";
        QUEUE_EXIT_URL = GAME_HOST + "/queue/exit";
    }

    public static void setSubChannel(String subChannel) {
        // An empty sub-channel goes to ApiClient as null, while SUB_CHANNEL still keeps the value
        // given, so "" stays "".
        if (!TextUtils.isEmpty(subChannel)) {
            ApiClient.setSc(subChannel);
        } else {
            ApiClient.setSc(null);
        }
        SUB_CHANNEL = subChannel;
    }

    public static void initLc(String logDir) {
        try {
            // Logging is configured only for a non-empty directory; otherwise LcConfig is left
            // untouched, and errors are only printed.
            if (!TextUtils.isEmpty(logDir)) {
                LcConfig.setLevel(3);
                LcConfig.setDir(logDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String OLD_GAME_HOST = ServerUrl.SERVER_HOST + "api" + "/v1";
    public static String REPORT_URL = ServerUrl.GAME_HOST + "/report/android";
    public static String GAME_LIST_URL = ServerUrl.GAME_HOST + "/app/list/page";
    public static String DEVICE_CONNECT_URL = ServerUrl.GAME_HOST + "/device/connect/apply";
    public static String QUEUE_JOIN_URL = GAME_HOST + "/queue/join";
    public static String QUEUE_INFO_URL = GAME_HOST + "/queue/info";
    public static String QUEUE_JUMP_URL = ServerUrl.GAME_HOST + "/queue/jump";
    public static String QUEUE_EXIT_URL = GAME_HOST + "/queue/exit";
}
