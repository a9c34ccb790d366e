/*
 * A value kept in a cache: whether it is silent, how many seconds it lives from when it was made,
 * and whether it was acknowledged. A value that lives at all is worth persisting.
 */
package cache;

public class CacheValue {
    public final boolean silent;
    public final int ttlSec;
    public final long createdAt = System.currentTimeMillis();
    public boolean acknowledged = false;

    public CacheValue(boolean silent, int ttlSec) {
        this.silent = silent;
        this.ttlSec = ttlSec;
    }

    public boolean isSilent() { return silent; }

    public int getTtlSec() { return ttlSec; }

    public boolean isAcknowledged() { return acknowledged; }

    public boolean isExpired() {
        return System.currentTimeMillis() >= createdAt + ttlSec * 1000L;
    }

    public boolean shouldPersist() {
        return ttlSec > 0;
    }
}
