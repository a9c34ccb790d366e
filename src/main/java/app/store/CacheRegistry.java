/*
 * Groups named KeyedCache instances over one SharedPreferences file and sends each alert to its
 * cache through the subclass's cacheFor. cacheResult always stores the value in memory and also
 * persists it when the value asks for that. getResult reads back through the same cache, which
 * prunes expired entries. getOrCreateCache builds caches on demand through createCache, and
 * clearAll and removeCache drop them from memory and from the preferences file.
 */
package app.store;

import alert.CachedAlert;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.AppContext;

import cache.CacheValue;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import logging.TaggedLogger;

public abstract class CacheRegistry<R extends CacheValue, S extends CachedAlert, C extends KeyedCache<R>> {
    public final TaggedLogger log = TaggedLogger.getInstance();
    public final String tag = log.tagFor(this);

    public final ConcurrentHashMap<String, C> caches = new ConcurrentHashMap<>();
    public final SharedPreferences prefs;

    public CacheRegistry(@NonNull AppContext appContext, String prefsName) {
        this.prefs = appContext.getPreferences(prefsName);
    }

    @NonNull
    public abstract C cacheFor(@NonNull S alert);

    public C putCache(@NonNull String name, C cache) {
        caches.put(name, cache);
        return cache;
    }

    public void cacheResult(@NonNull S alert, @NonNull R value) {
        C cache = cacheFor(alert);
        cache.putByKey(alert, value);
        if (value.shouldPersist()) {
            cache.storeByKey(alert, value);
        }
    }

    public void clearAll() {
        caches.clear();
        prefs.edit().clear().apply();
    }

    public void removeCache(@NonNull String name) {
        Objects.requireNonNull(name);
        if (caches.remove(name) != null) {
            // The preferences key removed is the cache name itself, and only when a cache by that
            // name was registered.
            prefs.edit().remove(name).apply();
        }
    }

    public R getResult(@NonNull S alert) {
        C cache = cacheFor(alert);
        return cache.getAndPrune(alert);
    }

    @NonNull
    public abstract C createCache(@NonNull String name);

    public C getOrCreateCache(@NonNull String name) {
        C cache = caches.get(name);
        if (cache == null) {
            C created = createCache(name);
            C existing = caches.putIfAbsent(name, created);
            cache = existing != null ? existing : created;
        }
        return cache;
    }

    public SharedPreferences getPrefs() { return prefs; }
}
