/*
 * One package's row of the cloud verdict cache: the APK and dex hashes, the certificate hashes, the
 * status (-1 no result, -2 error, 0 clean, above 0 the cloud's flag code), when it was stored
 * (seconds) and how long it holds (seconds; 0 holds for good). label and installer are not stored
 * in the cache table and stay null for rows read from it.
 */
package packages;

import androidx.annotation.NonNull;

import time.SyncedTimestamp;

public class CacheEntry {
    public final String packageName;
    public final String md5;
    public final String dexMd5;
    public final String[] certs;
    public final int status;
    public final long timestamp;
    public final long ttl;
    public String label = null;
    public String installer = null;

    public CacheEntry(@NonNull String packageName, String md5, String dexMd5, String[] certs,
                      int status, long timestamp, long ttl) {
        this.packageName = packageName;
        this.md5 = md5;
        this.dexMd5 = dexMd5;
        this.certs = certs;
        this.status = status;
        this.timestamp = timestamp;
        this.ttl = ttl;
    }

    /** The entry's time to live has run out (an entry with ttl 0 never expires). */
    public boolean isExpired() {
        return ttl != 0 && new SyncedTimestamp().getSeconds() >= timestamp + ttl;
    }

    /** A cloud answer (clean or flagged) that has not expired. */
    public boolean isValid() {
        return status >= 0 && !isExpired();
    }

    public boolean needsRecheck() {
        return isExpired();
    }

    public boolean isFlagged() {
        return status > 0;
    }

    public boolean isAllowed() {
        return status == 0 && !isExpired();
    }

    public boolean isWhitelisted() {
        return isAllowed();
    }

    public boolean isBlocked() {
        return isFlagged();
    }
}
