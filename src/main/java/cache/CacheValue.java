/*
 * A value kept in an alert cache (app.store.KeyedCache) for a time: the silent flag the cloud
 * gave with it (also read as acknowledged, alert.CachedAlert) and its time to live, counted from
 * when it was made.
 */
package cache;

import android.os.SystemClock;

public abstract class CacheValue {
    public final boolean silent;
    public final int ttlSec;
    public final long createdAt;

    public CacheValue(boolean silent, int ttlSec) {
        this.silent = silent;
        this.ttlSec = ttlSec;
        this.createdAt = SystemClock.elapsedRealtime();
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isAcknowledged() {
        return silent;
    }

    public int getTtlSec() {
        return ttlSec;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - createdAt > ttlSec * 1000L;
    }

    public boolean shouldPersist() {
        return ttlSec > 0;
    }
}
