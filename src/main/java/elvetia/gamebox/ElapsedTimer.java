/*
 * Measures milliseconds since construction with elapsedRealtime, which keeps counting through deep
 * sleep and ignores wall-clock changes. toString renders e.g. "250ms".
 */
package elvetia.gamebox;

import android.os.SystemClock;

public class ElapsedTimer {
    private final long startTime = SystemClock.elapsedRealtime();

    public long elapsedMillis() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    @Override
    public String toString() {
        return elapsedMillis() + "ms";
    }
}
