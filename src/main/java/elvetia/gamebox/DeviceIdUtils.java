/*
 * Returns one random id for this installation. It is cached in a static field and persisted in
 * private SharedPreferences, so later calls and later processes reuse it until app data is
 * cleared. getCuid returns the same value.
 */
package elvetia.gamebox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 本次安装的稳定标识: 首次使用时生成并保存
 */
public class DeviceIdUtils {
    private static final String SP_NAME = "gamebox_device_id";
    private static final String KEY_DEVICE_ID = "device_id";

    private static volatile String sDeviceId;

    public static String getDeviceId(Context context) {
        if (sDeviceId == null) {
            // Double-checked locking on the volatile field means concurrent first calls settle on
            // one id.
            synchronized (DeviceIdUtils.class) {
                if (sDeviceId == null) {
                    SharedPreferences sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                    String id = sp.getString(KEY_DEVICE_ID, null);
                    if (id == null) {
                        // A UUID without dashes is 32 hex characters.
                        id = UUID.randomUUID().toString().replace("-", "");
                        // apply is asynchronous, but the cached field covers this process even
                        // before the write lands.
                        sp.edit().putString(KEY_DEVICE_ID, id).apply();
                    }
                    sDeviceId = id;
                }
            }
        }
        return sDeviceId;
    }

    public static String getCuid(Context context) {
        return getDeviceId(context);
    }
}
