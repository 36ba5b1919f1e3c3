package elvetia.gamebox;

import android.os.SystemClock;

public class ElapsedTimer {
    private final long startTime = SystemClock.elapsedRealtime();

    public long elapsedMillis() {
        long result = SystemClock.elapsedRealtime() - startTime;
        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(elapsedMillis()) + "ms";
    }
}
