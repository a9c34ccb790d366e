/*
 * The wall-clock time, in milliseconds since the epoch, for the timestamps the checks record.
 */
package clock;

public final class TimeProvider {
    private TimeProvider() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
