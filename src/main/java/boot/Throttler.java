/*
 * Lets at most one event through per interval: isThrottled is true while less than the interval
 * has passed since the last recordEvent.
 */
package boot;

import android.os.SystemClock;

public class Throttler {
    public static final long DEFAULT_INTERVAL_MS = 1000;

    public final long intervalMs;
    public long lastEventTime = -1;

    public Throttler() {
        this(DEFAULT_INTERVAL_MS);
    }

    public Throttler(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public synchronized boolean isThrottled() {
        return lastEventTime >= 0 && SystemClock.elapsedRealtime() - lastEventTime < intervalMs;
    }

    public synchronized void recordEvent() {
        lastEventTime = SystemClock.elapsedRealtime();
    }
}
