/*
 * Keeps a set of excepted URLs, stored in a named SharedPreferences file and cached in memory.
 * Every URL is normalized before it is added, removed or looked up, so different spellings of one
 * address share an entry. A read-write lock guards the in-memory set, and each change writes a
 * fresh copy of the whole set back to preferences.
 */
package app.alerts.exceptions;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.AppContext;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ExceptedUrlStore {

    public static ExceptedUrlStore instance;

    @NonNull public final SharedPreferences preferences;
    @NonNull public final HashSet<String> exceptedUrls;

    public final ReadWriteLock lock = new ReentrantReadWriteLock();

    public ExceptedUrlStore(@NonNull AppContext context) {
        preferences = context.getPreferences("LMB_URL_ALERT_EXCEPTIONS");
        // The stored set is copied because the set returned by getStringSet must not be modified
        // in place.
        exceptedUrls = new HashSet<>(preferences.getStringSet("EXCEPTED_URLS", new HashSet<>()));
    }

    @NonNull
    public static synchronized ExceptedUrlStore getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new ExceptedUrlStore(context);
        }
        return instance;
    }

    public void addUrl(@NonNull String url) {
        url = normalizeUrl(url);
        // The early return skips a redundant save; the check and the write take separate locks, so
        // a racing add may still reach the set, which ignores the duplicate.
        if (containsUrl(url)) {
            return;
        }

        lock.writeLock().lock();
        try {
            exceptedUrls.add(url);
            save();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void clearUrls() {
        lock.writeLock().lock();
        try {
            exceptedUrls.clear();
            save();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public List<String> getUrls() {
        lock.readLock().lock();
        try {
            // Returns a copy, so callers can iterate or change it without holding the lock or
            // affecting the store.
            return new ArrayList<>(exceptedUrls);
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isUrlExcepted(@NonNull LambadaUrl url) {
        return containsUrl(url.getUrl());
    }

    public boolean containsUrl(@NonNull String url) {
        url = normalizeUrl(url);

        lock.readLock().lock();
        try {
            return exceptedUrls.contains(url);
        } finally {
            lock.readLock().unlock();
        }
    }

    public final String normalizeUrl(@NonNull String url) {
        /* remove protocol */
        if (url.startsWith("http://")) {
            url = url.substring("http://".length());
        } else if (url.startsWith("https://")) {
            url = url.substring("https://".length());
        }

        /* remove www */
        if (url.startsWith("www.")) {
            url = url.substring("www.".length());
        }

        /* remove last / */
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

    public void removeUrl(@NonNull String url) {
        url = normalizeUrl(url);
        if (!containsUrl(url)) {
            return;
        }

        lock.writeLock().lock();
        try {
            exceptedUrls.remove(url);
            save();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void save() {
        final SharedPreferences.Editor editor= preferences.edit();
        // store a copy so later changes to the set are seen as changes by the preferences
        editor.putStringSet("EXCEPTED_URLS", new HashSet<>(this.exceptedUrls));
        // apply writes to disk asynchronously, so this returns before the data is stored.
        editor.apply();
    }
}
