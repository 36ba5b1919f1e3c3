/*
 * Packs a package name, an OperationAction and optional string extras into a JSON message, and
 * unpacks such messages back into one flat map. Outgoing text goes through CipherUtils.encrypt
 * with a fixed pair of parameters unless the caller asks for plain output. decodeAction reverses
 * this, calling CipherUtils.decrypt only when the input does not already look like JSON.
 * toServiceAddress builds the component string for a package's service.
 */
package elvetia.gamebox;

import android.text.TextUtils;

import com.baidu.operationsdk.commonlib.OperationAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionMessageCodec {
    /**
     * Builds a message with "pkg", "action" (the enum's name) and, when given, "extraData", and
     * always encrypts it. A JSONException yields an empty string. action must not be null because
     * name() is called on it.
     */
    public static String encodeAction(String pkg, OperationAction action, Map<String, String> extraData) {
        try {
            JSONObject json = new JSONObject();
            json.put("pkg", pkg);
            json.put("action", action.name());
            // A null map leaves the "extraData" key out entirely rather than sending an empty
            // object.
            if (extraData != null) {
                json.put("extraData", new JSONObject(extraData));
            }
            return CipherUtils.encrypt(json.toString(), 65537, "D1889DD681CFE66E0D78EF1EADCB952AE2524E07660D859691637524C7E881207E43EDF7E17EB1EDF38941A8A2E4EB18CC4EC18BEEB92ED810654FD0F77177089BB0E058821217849D18071E90CD5300150DC89A019A3B67FA3E74692A206ADBC834A5615719927091C12068DB85BDB70BF55D1095CB5F9C3CD9C9B8ABBC5C49");
        } catch (JSONException e) {
            return "";
        }
    }

    public static String encodeAction(String pkg, OperationAction action, Map<String, String> extraData, boolean needEncrypt) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pkg", pkg);
            jsonObject.put("action", action.name());
            if (extraData != null) {
                jsonObject.put("extraData", new JSONObject(extraData));
            }
            // The plain branch escapes every double quote, so {"pkg":"a"} comes back as
            // {\"pkg\":\"a\"}, ready to sit inside another quoted string.
            if (needEncrypt) {
                return CipherUtils.encrypt(jsonObject.toString(), 65537, "D1889DD681CFE66E0D78EF1EADCB952AE2524E07660D859691637524C7E881207E43EDF7E17EB1EDF38941A8A2E4EB18CC4EC18BEEB92ED810654FD0F77177089BB0E058821217849D18071E90CD5300150DC89A019A3B67FA3E74692A206ADBC834A5615719927091C12068DB85BDB70BF55D1095CB5F9C3CD9C9B8ABBC5C49");
            }
            String jsonString = jsonObject.toString();
            return jsonString.replace("\"", "\\\"");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns "pkg" and "action" (empty strings when absent) with every extraData entry flattened
     * into the same map. An extra key named "pkg" or "action" overwrites those two. If parsing
     * fails, the map collected so far is returned, which is empty when the top-level JSON cannot
     * be read.
     */
    public static Map<String, String> decodeAction(String data) {
        Map<String, String> result = new HashMap<>();

        try {
            String json = data;
            // Text that already looks like JSON is parsed directly, and anything else is treated
            // as the encrypted form.
            if (!isJsonLike(data)) {
                json = CipherUtils.decrypt(data, 65537, "D1889DD681CFE66E0D78EF1EADCB952AE2524E07660D859691637524C7E881207E43EDF7E17EB1EDF38941A8A2E4EB18CC4EC18BEEB92ED810654FD0F77177089BB0E058821217849D18071E90CD5300150DC89A019A3B67FA3E74692A206ADBC834A5615719927091C12068DB85BDB70BF55D1095CB5F9C3CD9C9B8ABBC5C49");
            }

            JSONObject jsonObject = new JSONObject(json);
            String action = jsonObject.optString("action");
            String pkg = jsonObject.optString("pkg");
            result.put("pkg", pkg);
            result.put("action", action);

            JSONObject extraData = jsonObject.optJSONObject("extraData");
            if (extraData != null) {
                Iterator<String> keys = extraData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString stores non-string values, such as numbers or nested objects, as
                    // their string form.
                    String value = extraData.optString(key);
                    result.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * True when the trimmed text starts and ends with matching braces or brackets, and false for
     * null or empty text. Only the two ends are checked, so "{abc}" counts.
     */
    private static boolean isJsonLike(String text) {
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
            if (text.startsWith("{") && text.endsWith("}") || text.startsWith("[") && text.endsWith("]")) {
                return true;
            }
        }

        return false;
    }


    /**
     * Appends a fixed service class name in package/class form, e.g. "com.x.game" becomes
     * "com.x.game/com.baidu.operationsdk.BDGameService".
     */
    public static String toServiceAddress(String pkgName) {
        return pkgName + "/com.baidu.operationsdk.BDGameService";
    }
}
