/*
 * Caches URL check responses in memory, keyed first by URL string and then by the URL's timestamp,
 * so a repeated check of the same URL occurrence can reuse its result. storeResponse and
 * tryCachedResponse wrap the unsynchronized HashMaps in one lock, and putResponse and
 * applyCachedResponse assume that lock is held. Expired entries are removed when they are looked
 * up, and the whole cache is emptied once it holds more than 100 URLs.
 */
package telsafen;

import androidx.annotation.NonNull;

import app.AppContext;
import app.alerts.exceptions.ExceptedUrlStore;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;
import com.lantavia.zenlavex.velroro.UrlCheckerResponse;
import decision.DecisionItem;
import logging.TaggedLogger;
import reporting.ErrorReporter2;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class UrlResponseCache {
    /**
     * The outer key is the URL string and the inner key is the URL's timestamp, so a URL seen at
     * two times keeps two responses.
     */
    public final HashMap<String, HashMap<Long, UrlCheckerResponse>> urlResponses = new HashMap<>();
    public final ReentrantLock cacheLock = new ReentrantLock();
    public final AppContext context;
    public final ErrorReporter2 errorReporter;
    public final TaggedLogger registry;
    public final String registrationId;

    public UrlResponseCache(@NonNull AppContext context, @NonNull ErrorReporter2 errorReporter,
                            @NonNull TaggedLogger registry) {
        this.context = context;
        this.errorReporter = errorReporter;
        this.registry = registry;
        this.registrationId = registry.tagFor(this);
    }

    public void storeResponse(@NonNull LambadaUrl url, @NonNull UrlCheckerResponse response) {
        cacheLock.lock();
        try {
            putResponse(url, response);
        } finally {
            cacheLock.unlock();
        }
    }

    public boolean tryCachedResponse(@NonNull LambadaUrl url, @NonNull DecisionItem item) {
        cacheLock.lock();
        try {
            return applyCachedResponse(url, item);
        } finally {
            cacheLock.unlock();
        }
    }

    public final void putResponse(@NonNull LambadaUrl url, @NonNull UrlCheckerResponse response) {
        HashMap<Long, UrlCheckerResponse> urlResponseListByTime = urlResponses.get(url.getUrl());
        if (urlResponseListByTime == null) {
            urlResponseListByTime = new HashMap<>();
        }
        // A second store for the same URL and timestamp replaces the earlier response.
        urlResponseListByTime.put(url.getTimestamp(), response);
        urlResponses.put(url.getUrl(), urlResponseListByTime);
    }

    public final boolean applyCachedResponse(@NonNull LambadaUrl url, @NonNull DecisionItem item) {
        // Clearing happens on lookup, not on store. With 101 URLs cached, the next lookup empties
        // everything and misses.
        if (urlResponses.size() > 100) {
            urlResponses.clear();
        }
        HashMap<Long, UrlCheckerResponse> urlResponseListByTime = urlResponses.get(url.getUrl());
        if (urlResponseListByTime == null) {
            return false;
        }
        Long key = url.getTimestamp();
        UrlCheckerResponse urlResponse = urlResponseListByTime.get(key);
        if (urlResponse == null) {
            return false;
        }
        // An expired response is removed, and the URL's entry is removed too once it has no
        // responses left; the lookup then counts as a miss.
        if (urlResponse.isExpired()) {
            urlResponseListByTime.remove(key);
            if (urlResponseListByTime.isEmpty()) {
                urlResponses.remove(url.getUrl());
            }
            return false;
        }
        // A hit always returns true. Excepted URLs get an empty response applied instead of the
        // cached one.
        if (ExceptedUrlStore.getInstance(context).isUrlExcepted(url)) {
            url.applyResponse(UrlCheckerResponse.empty(), item);
            return true;
        } else {
            url.applyResponse(urlResponse, item);
            return true;
        }
    }
}
