/*
 * Reads the JVM proxy system properties, choosing the https.proxy or http.proxy pair by whether
 * the URL starts with https.
 */
package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;

/**
 * 系统设置的 HTTP 代理, 没有时 host 为 null, port 为 -1
 */
public class ProxyConfig {

    public static String getHost(Context context, String url) {
        String host = System.getProperty(isHttps(url) ? "https.proxyHost" : "http.proxyHost");
        return TextUtils.isEmpty(host) ? null : host;
    }

    public static int getPort(Context context, String url) {
        // A port is reported only when a host is set, so a null host always pairs with -1.
        if (getHost(context, url) == null) {
            return -1;
        }
        try {
            // A missing port property makes parseInt throw NumberFormatException, which also maps
            // to -1.
            return Integer.parseInt(System.getProperty(isHttps(url) ? "https.proxyPort" : "http.proxyPort"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean isHttps(String url) {
        return url != null && url.startsWith("https");
    }
}
