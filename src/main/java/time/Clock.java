/*
 * The wall clock in milliseconds since the epoch, as System.currentTimeMillis() reads it. The
 * three names give the same reading.
 */
package time;

public final class Clock {

    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return now();
    }

    public static long nowMillis() {
        return now();
    }
}
