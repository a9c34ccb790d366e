/*
 * Timestamp variant whose no-argument constructor takes TimeSync.currentMillis(), so it falls back
 * to the system clock until a time source is loaded.
 */
package time;

/**
 * a timestamp that uses {@link TimeSync#currentMillis()}
 */
public class SyncedTimestamp extends Timestamp {

    public SyncedTimestamp(final long millis) {
        super(millis);
    }

    public SyncedTimestamp() {
        this(TimeSync.currentMillis());
    }

    /** The synced time this timestamp holds, in milliseconds. */
    public long now() {
        return millis;
    }
}
