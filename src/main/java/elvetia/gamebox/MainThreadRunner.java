/*
 * Runs a callback on the main thread, immediately when already on it and otherwise by posting it
 * to the main looper to run later.
 */
package elvetia.gamebox;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnMain(Runnable callback) {
        if (Looper.myLooper() == mainHandler.getLooper()) {
            callback.run();
        } else {
            mainHandler.post(callback);
        }

    }
}
