/*
 * Static helpers for the queue endpoints named by ServerUrl's QUEUE_ constants, used by
 * QueueManager when isNewPass is true. Each builds a JSON body with the device's cuid under
 * "userId" and the game's gid under "appId", adds per-call fields, and posts it as
 * application/json through postApi. Replies are unwrapped to their "data" object, directly in
 * queryQueueInfo and through ResponseParser.getData in accelerateQueue and joinQueue. exitQueue
 * reduces the reply to a success flag. Exceptions never leave a method: they yield null or false.
 */
package com.yd.elvetia.gameboxlib.impl.queue;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;

import java.util.HashMap;

import org.json.JSONObject;

import elvetia.gamebox.ApiClient;
import elvetia.gamebox.DeviceIdUtils;
import elvetia.gamebox.ResponseParser;

public class QueueRequest {

    private static final String TAG = "QueueRequest";

    public static JSONObject queryQueueInfo(Context context, GameInfoInner gameInfoInner, HashMap<String, Object> map) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", DeviceIdUtils.getCuid(context));
            //target appID
            jsonObject.put("appId", gameInfoInner.getGid());
            // uuid is sent only when both parts are non-empty, joined with a bar: user ID "u1" and
            // uuid "abc" give "u1|abc".
            if (!TextUtils.isEmpty(gameInfoInner.getUserID()) && !TextUtils.isEmpty(gameInfoInner.getUuid())) {
                String uuid = gameInfoInner.getUserID() + "|" + gameInfoInner.getUuid();
                jsonObject.put("uuid", uuid);
            }
            // Only the "scriptUrl" and "params" keys are copied, with their values as given; other
            // keys in the map are ignored.
            if (map != null) {
                if (map.containsKey("scriptUrl")) {
                    jsonObject.put("scriptUrl", map.get("scriptUrl"));
                }
                if (map.containsKey("params")) {
                    jsonObject.put("params", map.get("params"));
                }
            }

            String result = postApi(context, ServerUrl.QUEUE_INFO_URL, jsonObject);
            if (TextUtils.isEmpty(result)) {
                return null;
            }
            // A reply without a "data" object throws here and ends in null, which QueueManager
            // reports as MSG_QUEUE_QUERY_FAILED.
            return new JSONObject(result).getJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static JSONObject accelerateQueue(Context context, GameInfoInner gameInfoInner, int count, int memberLevel) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", DeviceIdUtils.getCuid(context));
            //target appID
            jsonObject.put("appId", gameInfoInner.getGid());
            jsonObject.put("jumpCount", count);
            jsonObject.put("memberLevel", memberLevel);

            String result = postApi(context, ServerUrl.QUEUE_JUMP_URL, jsonObject);

            // The caller in QueueManager does not read this result.
            return ResponseParser.getData(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean exitQueue(Context context, GameInfoInner gameInfoInner) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", DeviceIdUtils.getCuid(context));
            //target appID
            jsonObject.put("appId", gameInfoInner.getGid());
            if (!TextUtils.isEmpty(gameInfoInner.getUserID()) && !TextUtils.isEmpty(gameInfoInner.getUuid())) {
                String uuid = gameInfoInner.getUserID() + "|" + gameInfoInner.getUuid();
                jsonObject.put("uuid", uuid);
            }

            String result = postApi(context, ServerUrl.QUEUE_EXIT_URL, jsonObject);

            // Any exception, including one from parsing the reply, gives false, which QueueManager
            // reports as an exit failure.
            return ResponseParser.parseResponse(result).isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same request without the optional map fields.
     */
    public static JSONObject joinQueue(Context context, GameInfoInner gameInfoInner, int memberLevel) {
        return joinQueue(context, gameInfoInner, memberLevel, null);
    }

    public static JSONObject joinQueue(Context context, GameInfoInner gameInfoInner, int memberLevel, HashMap<String, Object> map) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", DeviceIdUtils.getCuid(context));
            //target appID
            jsonObject.put("appId", gameInfoInner.getGid());
            jsonObject.put("memberLevel", memberLevel);
            if (!TextUtils.isEmpty(gameInfoInner.getUserID()) && !TextUtils.isEmpty(gameInfoInner.getUuid())) {
                String uuid = gameInfoInner.getUserID() + "|" + gameInfoInner.getUuid();
                jsonObject.put("uuid", uuid);
            }
            if (map != null) {
                if (map.containsKey("scriptUrl")) {
                    jsonObject.put("scriptUrl", map.get("scriptUrl"));
                }
                if (map.containsKey("params")) {
                    jsonObject.put("params", map.get("params"));
                }
            }

            String result = postApi(context, ServerUrl.QUEUE_JOIN_URL, jsonObject);

            return ResponseParser.getData(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the body as plain JSON text, without the RequestHelper.encryptPostBody step that
     * OldQueueRequest applies.
     */
    private static String postApi(Context context, String url, JSONObject jsonObject) {
        return ApiClient.postWithContentType(context, url, jsonObject.toString(), "application/json");
    }
}
