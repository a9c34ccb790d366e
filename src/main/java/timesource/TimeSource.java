/*
 * A clock TimeSync prefers over the system clock: now() gives epoch millis, or null when it has
 * no reading.
 */
package timesource;

public interface TimeSource {
    Long now();
}
