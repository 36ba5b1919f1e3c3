/*
 * Reads the version code and name for the calling app, or the version code for any named package,
 * through PackageUtils.getPackageInfo. It falls back to -1 or "" when the package is missing or
 * the lookup throws.
 */
package elvetia.gamebox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;

public class AppVersionUtils {
    public static int getVersionCode(@NonNull Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    public static String getVersionName(@NonNull Context context) {
        try {
            PackageInfo packageInfo = PackageUtils.getPackageInfo(context, context.getPackageName());
            return packageInfo == null ? "" : packageInfo.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * -1 stands for "not installed or unreadable", so callers can tell it apart from any real
     * version code.
     */
    public static int getVersionCode(@NonNull Context context, @NonNull String pkg) {
        try {
            PackageInfo packageInfo = PackageUtils.getPackageInfo(context, pkg);
            return packageInfo == null ? -1 : packageInfo.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }
}
