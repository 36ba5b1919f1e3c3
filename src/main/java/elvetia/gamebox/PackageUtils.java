/*
 * Looks up PackageInfo for a package name with no extra flags. It returns null when the package
 * manager is unavailable or the package is not installed. Other exceptions propagate to the
 * caller.
 */
package elvetia.gamebox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            } else {
                return pm.getPackageInfo(packageName, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
