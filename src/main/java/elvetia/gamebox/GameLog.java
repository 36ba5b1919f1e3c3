/*
 * Writes every message to Logcat under the single tag "GameBoxSDK" and puts the caller's tag
 * inside the text as a "[tag] " prefix, so all SDK output can be filtered together. error also
 * appends the full stack trace text.
 */
package elvetia.gamebox;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class GameLog {
    public static void debug(String tag, String msg) {
        Log.d("GameBoxSDK", formatMessage(tag, msg));
    }

    /**
     * String.format uses the device's default locale, so number formatting can differ between
     * devices.
     */
    public static void debugFormat(String tag, String format, Object... args) {
        debug(tag, String.format(format, args));
    }

    public static void info(String tag, String msg) {
        Log.i("GameBoxSDK", formatMessage(tag, msg));
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e("GameBoxSDK", formatMessage(tag, msg + " Exception: " + stackTraceToString(throwable)));
    }

    private static String formatMessage(String tag, String str) {
        return "[" + tag + "] " + str;
    }

    /**
     * Prints the trace into an in-memory buffer that starts at 1024 characters and grows as
     * needed. throwable must not be null.
     */
    private static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter(1024);
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }
}
