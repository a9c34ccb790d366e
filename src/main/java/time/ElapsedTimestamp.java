/*
 * Timestamp variant whose no-argument constructor reads SystemClock.elapsedRealtime(), time since
 * boot, rather than wall-clock time.
 */
package time;

import android.os.SystemClock;

/**
 * a timestamp that uses {@link SystemClock#elapsedRealtime()}
 */
public class ElapsedTimestamp extends Timestamp {

    public ElapsedTimestamp(final long millis) {
        super(millis);
    }

    public ElapsedTimestamp() {
        this(SystemClock.elapsedRealtime());
    }
}
