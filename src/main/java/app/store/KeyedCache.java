/*
 * Keeps values of one CacheValue type in memory, keyed by an alert's hashCode, and leaves writing
 * them to storage to subclasses through persist. putByKey and storeByKey turn an alert into its
 * int key and then call putEntry or persist, and getAndPrune reads back with the same key. The
 * entries map is concurrent, so threads can put and read without outside locking.
 */
package app.store;

import alert.CachedAlert;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import cache.CacheValue;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import logging.TaggedLogger;

public abstract class KeyedCache<R extends CacheValue> {
    public final TaggedLogger log;
    public final String tag;

    public final SharedPreferences prefs;
    public final ConcurrentHashMap<Integer, R> entries;

    public KeyedCache(@NonNull SharedPreferences prefs) {
        Objects.requireNonNull(prefs);
        this.log = TaggedLogger.getInstance();
        this.tag = log.tagFor(this);
        this.prefs = prefs;
        this.entries = new ConcurrentHashMap<>();
    }

    public void putEntry(int key, @NonNull R value) {
        entries.put(key, value);
    }

    public void putByKey(@NonNull CachedAlert alert, @NonNull R value) {
        this.putEntry(alert.hashCode(), value);
    }

    public abstract void persist(int key, @NonNull R value);

    public void storeByKey(@NonNull CachedAlert alert, @NonNull R value) {
        this.persist(alert.hashCode(), value);
    }

    // Returns the cached value and drops it from memory once it has expired
    public R getAndPrune(@NonNull CachedAlert alert) {
        int key = alert.hashCode();
        R result = getEntries().get(key);
        // An expired value is removed from the map and not returned.
        if (result != null && result.isExpired()) {
            getEntries().remove(key);
            return null;
        }
        return result;
    }

    public SharedPreferences getPrefs() { return prefs; }
    public ConcurrentHashMap<Integer, R> getEntries() { return entries; }
}
