/*
 * Static helpers that call the queue endpoints under ServerUrl.OLD_GAME_HOST. Each builds a JSON
 * body with the device's cuid and the target appId, passes its text through
 * RequestHelper.encryptPostBody, posts the bytes with ApiClient.post and unwraps the reply's
 * "response" object. QueueManager uses them when isNewPass is false. No method throws: an empty
 * reply or any exception, including a reply without "response", yields null, or -1 for exitQueue.
 */
package com.yd.elvetia.gameboxlib.impl.queue;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.RequestHelper;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;

import org.json.JSONObject;

import elvetia.gamebox.ApiClient;
import elvetia.gamebox.DeviceIdUtils;

public class OldQueueRequest {

    private static final String TAG = "QueueRequest";

    public static JSONObject queryQueueInfo(Context context, int appId) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Keyed "cuid" here; QueueRequest sends the same value under "userId".
            jsonObject.put("cuid", DeviceIdUtils.getCuid(context));
            //target appID
            jsonObject.put("appId", appId);
            String result = ApiClient.post(context, ServerUrl.OLD_GAME_HOST + "/play/queue/info",
                    RequestHelper.encryptPostBody(jsonObject.toString()).getBytes());

            // TextUtils.isEmpty covers both null and "", so either reply yields null, which
            // QueueManager reports as MSG_QUEUE_QUERY_FAILED.
            if (TextUtils.isEmpty(result)) {
                return null;
            }
            // getJSONObject throws when "response" is absent or not an object; the catch below
            // turns that into null.
            return new JSONObject(result).getJSONObject("response");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static JSONObject accelerateQueue(Context context, int appId, int count, int memberLevel) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cuid", DeviceIdUtils.getCuid(context));
            //target appID
            jsonObject.put("appId", appId);
            // jumpCount is the count QueueManager.accelerateQueue passes through unchanged;
            // memberLevel is the ordinal of GameBoxManager's member level.
            jsonObject.put("jumpCount", count);
            jsonObject.put("memberLevel", memberLevel);
            String result = ApiClient.post(context, ServerUrl.OLD_GAME_HOST + "/play/queue/jump",
                    RequestHelper.encryptPostBody(jsonObject.toString()).getBytes());

            if (TextUtils.isEmpty(result)) {
                return null;
            }
            return new JSONObject(result).getJSONObject("response");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int exitQueue(Context context, int appId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cuid", DeviceIdUtils.getCuid(context));
            //target appID
            jsonObject.put("appId", appId);
            String result = ApiClient.post(context, ServerUrl.OLD_GAME_HOST + "/play/queue/exit",
                    RequestHelper.encryptPostBody(jsonObject.toString()).getBytes());

            if (TextUtils.isEmpty(result)) {
                return -1;
            }
            // A missing "status" also gives -1; QueueManager counts only 0 as a successful exit,
            // so 1 or -1 both read as failure.
            return new JSONObject(result).getJSONObject("response").optInt("status", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public static JSONObject joinQueue(Context context, GameInfoInner gameInfoInner, int memberLevel) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cuid", DeviceIdUtils.getCuid(context));
            //target appID
            jsonObject.put("appId", gameInfoInner.getGid());
            jsonObject.put("memberLevel", memberLevel);
            String result = ApiClient.post(context, ServerUrl.OLD_GAME_HOST + "/play/queue/in",
                    RequestHelper.encryptPostBody(jsonObject.toString()).getBytes());

            if (TextUtils.isEmpty(result)) {
                return null;
            }
            return new JSONObject(result).getJSONObject("response");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
