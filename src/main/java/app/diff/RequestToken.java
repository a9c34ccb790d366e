/*
 * Pairs a caller-supplied timestamp with a random UUID that is generated once, when the token is
 * constructed.
 */
package app.diff;

import java.util.UUID;

public class RequestToken {

    public final long timestamp;

    public final UUID uuid = UUID.randomUUID();

    public RequestToken(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getUuid() {
        return uuid;
    }
}
