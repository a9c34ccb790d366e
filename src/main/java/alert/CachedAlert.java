/*
 * Wraps alert data as a JSON object that also carries its creation and expiry times and a mutable
 * acknowledged flag. The JSON content is fixed at construction, and updateFrom refreshes only the
 * acknowledged flag from another cache value.
 */
package alert;

import androidx.annotation.NonNull;

import cache.CacheValue;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CachedAlert extends JSONObject {
    public boolean acknowledged = false;
    public final long createdAt;
    public final long expiresAt;

    public CachedAlert(long createdAt, long expiresAt, @NonNull JSONObject alertData) throws JSONException {
        // The data goes through its string form, so this object holds its own parsed copy of the
        // fields and later changes to alertData are not seen here.
        super(alertData.toString());
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    public long getCreatedAt() { return expiresAt; }

    public long getExpiresAt() { return createdAt; }

    public boolean isAcknowledged() { return acknowledged; }

    public void updateFrom(@NonNull CacheValue other) {
        copyAcknowledgedFrom(other);
    }

    public void copyAcknowledgedFrom(@NonNull CacheValue other) {
        this.acknowledged = other.isAcknowledged();
    }
}
