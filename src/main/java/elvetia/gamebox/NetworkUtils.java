/*
 * Classifies the active connection, reports whether it is connected, and opens HTTP connections,
 * routing through a ProxyConfig proxy only on mobile data. All three share one ConnectivityManager
 * taken from the first Context passed and cached in a static field. Exceptions from querying
 * network state are swallowed and treated as no network. IOException from opening a URL is
 * rethrown without being declared.
 */
package elvetia.gamebox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class NetworkUtils {
    /**
     * A null result from getSystemService is not kept, so the lookup is retried on the next call.
     */
    private static ConnectivityManager cachedManager;

    private static ConnectivityManager getConnectivityManager(Context ctx) {
        if (cachedManager == null) {
            cachedManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return cachedManager;
    }

    // Returns 1 for Wi-Fi/WiMAX/Ethernet, 3 for 3G subtypes, 5 for LTE, 2 for other networks and -1 when unknown.
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        if (manager == null) {
            return -1;
        } else {
            NetworkInfo info = null;

            try {
                info = manager.getActiveNetworkInfo();
            } catch (Exception e) {
            }

            if (info != null) {
                int type = info.getType();
                int subType = info.getSubtype();
                // Wi-Fi, WiMAX and Ethernet return 1 before the subtype is looked at.
                if (type != ConnectivityManager.TYPE_WIFI && type != ConnectivityManager.TYPE_WIMAX && type != ConnectivityManager.TYPE_ETHERNET) {
                    // Mobile, and Bluetooth with a positive subtype, go on to the subtype checks.
                    // Otherwise MMS and Bluetooth with no subtype give -1, and any other type
                    // gives 2.
                    if (type != ConnectivityManager.TYPE_MOBILE && (type != ConnectivityManager.TYPE_BLUETOOTH || subType <= 0)) {
                        if (type != ConnectivityManager.TYPE_MOBILE_MMS && type != ConnectivityManager.TYPE_BLUETOOTH) {
                            return 2;
                        } else {
                            return -1;
                        }
                    } else if (subType != TelephonyManager.NETWORK_TYPE_UMTS && subType != TelephonyManager.NETWORK_TYPE_EVDO_0 && subType != TelephonyManager.NETWORK_TYPE_EVDO_A
                            && subType != TelephonyManager.NETWORK_TYPE_HSDPA && subType != TelephonyManager.NETWORK_TYPE_HSUPA && subType != TelephonyManager.NETWORK_TYPE_HSPA
                            && subType != TelephonyManager.NETWORK_TYPE_EVDO_B && subType != TelephonyManager.NETWORK_TYPE_EHRPD && subType != TelephonyManager.NETWORK_TYPE_HSPAP) {
                        // Once the listed 3G subtypes are excluded, only LTE gives 5, while
                        // subtypes such as EDGE or GPRS fall to 2.
                        return subType == TelephonyManager.NETWORK_TYPE_LTE ? 5 : 2;
                    } else {
                        return 3;
                    }
                } else {
                    return 1;
                }
            } else {
                return -1;
            }
        }
    }

    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager manager = getConnectivityManager(ctx);
        if (manager == null) {
            return false;
        } else {
            NetworkInfo activeNetwork = null;

            try {
                activeNetwork = manager.getActiveNetworkInfo();
            } catch (Exception e) {
            }

            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

    public static HttpURLConnection openConnection(Context ctx, String url) {
        try {
            URL urlObj = new URL(url);
            // MalformedURLException is an IOException, so it is caught below and rethrown
            // undeclared like any other I/O failure.
            if (TextUtils.isEmpty(urlObj.getHost())) {
                throw new MalformedURLException("Malformed URL: "
                        + url);
            }

            String proxyHost = null;
            int proxyPort = -1;

            // Proxy settings are read only on mobile data, and a proxy is used only when both host
            // and port are present.
            if (isMobile(ctx)) {
                proxyHost = ProxyConfig.getHost(ctx, url);
                proxyPort = ProxyConfig.getPort(ctx, url);
            }

            if (proxyHost != null && proxyPort != -1) {
                try {
                    return (HttpURLConnection) urlObj.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
                } catch (IllegalArgumentException e) {
                    Log.w("NetworkUtils", "Unexpected exception: ", e);
                }
            }

            return (HttpURLConnection) urlObj.openConnection();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * True only for TYPE_MOBILE. MMS and other mobile-related types count as not mobile, so they
     * get no proxy.
     */
    private static boolean isMobile(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        if (manager == null) {
            return false;
        } else {
            NetworkInfo activeNetwork = null;

            try {
                activeNetwork = manager.getActiveNetworkInfo();
            } catch (Exception e) {
            }

            return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
