/*
 * Holds a running flag toggled by start and stop, and a list of timestamped delay samples.
 * recordDelay adds samples whatever the flag says, so callers check isRunning themselves.
 * getDelays hands back a new list rather than the internal one.
 */
package elvetia.gamebox;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class DelayTracer {
    private volatile boolean running;

    public boolean isRunning() {
        return this.running;
    }

    public synchronized void start() {
        GameLog.info("GameDelayTracer", "start()");
        this.running = true;
    }

    public synchronized void stop() {
        GameLog.info("GameDelayTracer", "stop()");
        this.running = false;
    }

    public List<Pair<Long, Integer>> getDelays() {
        return new ArrayList<Pair<Long, Integer>>(this.delays);
    }

    public void recordDelay(int delay) {
        long now = System.currentTimeMillis();
        this.delays.add(new Pair<Long, Integer>(now, delay));
    }

    /**
     * Each entry pairs the wall-clock millisecond time of recording with the delay value.
     */
    private final List<Pair<Long, Integer>> delays = new ArrayList<Pair<Long, Integer>>();
}
