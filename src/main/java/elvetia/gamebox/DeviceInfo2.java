/*
 * Builds the device query string sent with requests: cuid, os, osv, model and net joined by &,
 * each pair encoded through ApiClient.urlEncodePair.
 */
package elvetia.gamebox;

import android.content.Context;
import android.os.Build;

/**
 * 请求附带的设备参数
 */
public class DeviceInfo2 {

    public static String getDeviceParams(Context context) {
        return ApiClient.urlEncodePair("cuid", DeviceIdUtils.getCuid(context))
                + "&" + ApiClient.urlEncodePair("os", "android")
                + "&" + ApiClient.urlEncodePair("osv", String.valueOf(Build.VERSION.SDK_INT))
                + "&" + ApiClient.urlEncodePair("model", String.valueOf(Build.MODEL))
                + "&" + ApiClient.urlEncodePair("net", String.valueOf(NetworkUtils.getNetworkType(context)));
    }
}
