/*
 * Builds small JSON event payloads and hands them to RealTimeRepoter.reportEvent under a model
 * name, "game" for launches, timestamps and delay series. Each payload is an object keyed by the
 * event name that holds fields such as pkg, time, device id and network type. An empty pkg is sent
 * as "home" in every method except reportLaunch. JSONException is swallowed, so a payload that
 * cannot be built is simply not sent.
 */
package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.yd.elvetia.gameboxlib.impl.net.RealTimeRepoter;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
    /**
     * Sends the current wall-clock time, the device id and the NetworkUtils.getNetworkType code
     * with the package. Here pkg is passed as is, with no "home" fallback.
     */
    public static void reportLaunch(Context ctx, String eventName, String pkg) {
        try {
            JSONObject root = new JSONObject();
            JSONObject event = new JSONObject();
            event.put("pkg", pkg);
            event.put("t", System.currentTimeMillis());
            event.put("cuid", DeviceIdUtils.getDeviceId(ctx));
            event.put("net", NetworkUtils.getNetworkType(ctx));
            root.put(eventName, event);
            RealTimeRepoter reporter = RealTimeRepoter.getInstance(ctx);
            reporter.reportEvent("game", root);
        } catch (JSONException e) {
        }
    }

    /**
     * This method and reportErrorEvent are the two that let the caller choose the model name. The
     * payload carries only the package.
     */
    public static void reportEvent(Context ctx, String modelName, String eventName, String pkg) {
        try {
            JSONObject root = new JSONObject();
            JSONObject event = new JSONObject();
            event.put("pkg", TextUtils.isEmpty(pkg) ? "home" : pkg);
            root.put(eventName, event);
            RealTimeRepoter reporter = RealTimeRepoter.getInstance(ctx);
            reporter.reportEvent(modelName, root);
        } catch (JSONException e) {
        }
    }

    public static void reportErrorEvent(Context ctx, String modelName, String eventName, String pkg, int error) {
        try {
            JSONObject root = new JSONObject();
            JSONObject event = new JSONObject();
            event.put("pkg", TextUtils.isEmpty(pkg) ? "home" : pkg);
            event.put("error", error);
            root.put(eventName, event);
            RealTimeRepoter reporter = RealTimeRepoter.getInstance(ctx);
            reporter.reportEvent(modelName, root);
        } catch (JSONException e) {
        }
    }

    /**
     * Uses the caller's timestamp rather than the current time.
     */
    public static void reportTimestamp(Context ctx, String eventName, String pkg, long timestamp) {
        try {
            JSONObject root = new JSONObject();
            JSONObject event = new JSONObject();
            event.put("pkg", TextUtils.isEmpty(pkg) ? "home" : pkg);
            event.put("t", timestamp);
            event.put("cuid", DeviceIdUtils.getDeviceId(ctx));
            root.put(eventName, event);
            RealTimeRepoter reporter = RealTimeRepoter.getInstance(ctx);
            reporter.reportEvent("game", root);
        } catch (JSONException e) {
        }
    }

    /**
     * Nothing is sent when maxSize is not positive or the list is empty. delays must not be null.
     */
    public static void reportDelays(Context ctx, String eventName, String pkg, List<Pair<Long, Integer>> delays, int maxSize) {
        if (maxSize <= 0 || delays.isEmpty()) {
            return;
        }

        try {
            JSONObject root = new JSONObject();
            JSONObject event = new JSONObject();
            // Only the first maxSize samples are kept: with 10 samples and maxSize 4, samples 0 to
            // 3 are sent.
            if (delays.size() > maxSize) {
                delays = delays.subList(0, maxSize);
            }
            // st and et are the record times of the first and last kept samples. For a list in
            // recording order, such as DelayTracer's, they bound the reported window.
            long startTime = delays.get(0).first;
            long endTime = delays.get(delays.size() - 1).first;
            JSONArray delayArray = buildDelaysArray(delays);
            event.put("pkg", TextUtils.isEmpty(pkg) ? "home" : pkg);
            event.put("delays", delayArray);
            event.put("cuid", DeviceIdUtils.getDeviceId(ctx));
            event.put("st", startTime);
            event.put("et", endTime);
            root.put(eventName, event);
            RealTimeRepoter reporter = RealTimeRepoter.getInstance(ctx);
            reporter.reportEvent("game", root);
        } catch (JSONException e) {
        }
    }

    /**
     * Keeps only each sample's delay value. The timestamps survive only as st and et in the
     * caller.
     */
    private static JSONArray buildDelaysArray(List<Pair<Long, Integer>> delays) {
        JSONArray delayArray = new JSONArray();
        Iterator<Pair<Long, Integer>> iterator = delays.iterator();

        while (iterator.hasNext()) {
            Pair<Long, Integer> item = iterator.next();
            delayArray.put((int) item.second);
        }

        return delayArray;
    }
}
