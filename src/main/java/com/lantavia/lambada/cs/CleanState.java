/*
 * Whether the device is in the clean state: no installed package holds a flagged cloud verdict in
 * the CacheManager2 cache. refresh recomputes it and keeps, in the LAMBADA_CLEAN_STATE
 * preferences, since when the device has been clean. Per package it answers the verdict entry
 * (scheduling a cloud check when asked) and whether that verdict is clean.
 */
package com.lantavia.lambada.cs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.AppContext;
import app.cache.CacheManager2;
import app.event.AppEvent;
import boot.AppSettings;
import packages.CacheEntry;

public class CleanState {
    private static final String PREFS_NAME = "LAMBADA_CLEAN_STATE";
    private static final String KEY_CLEAN_SINCE = "clean_since";
    /** How long waitForPackage waits for a package's verdict. */
    private static final long WAIT_MS = 5000;

    private static CleanState instance;

    private final AppContext context;
    private final SharedPreferences prefs;
    private final Map<Class<?>, Boolean> cleanAtStart = new ConcurrentHashMap<>();

    public CleanState(@NonNull AppContext context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CleanState getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new CleanState(AppContext.getInstance(context));
        }
        return instance;
    }

    /** An event about a package that is installed. */
    public static boolean isTracked(@NonNull AppEvent event) {
        String packageName = event.getPackageName();
        return packageName != null && AppSettings.getInstance().isPackageTracked(packageName);
    }

    private CacheManager2 cache() {
        return CacheManager2.getInstance(context);
    }

    /** The package's verdict entry, or null; with schedule a missing one is asked of the cloud. */
    public CacheEntry getEntry(@NonNull String packageName, boolean schedule) {
        return cache().getEntry(packageName, schedule);
    }

    public CacheEntry getSnapshot(@NonNull String packageName, boolean schedule) {
        return getEntry(packageName, schedule);
    }

    public CacheEntry lookup(@NonNull String packageName, boolean schedule, boolean live) {
        CacheEntry entry = getEntry(packageName, schedule);
        if (live) {
            refresh();
        }
        return entry;
    }

    /** The package's verdict is clean and current. */
    public boolean isClean(String packageName) {
        if (packageName == null) {
            return false;
        }
        CacheEntry entry = cache().readEntry(packageName);
        return entry != null && entry.isAllowed();
    }

    /** No installed package holds a flagged verdict. */
    public boolean isClean() {
        AppSettings settings = AppSettings.getInstance();
        for (CacheEntry entry : cache().entries.values()) {
            if (entry.isFlagged() && settings.isPackageTracked(entry.packageName)) {
                return false;
            }
        }
        return true;
    }

    public boolean isInCleanState() {
        return isClean();
    }

    /** 1 while clean, 0 otherwise. */
    public int getCleanMacState() {
        return isClean() ? 1 : 0;
    }

    /** Whether the device was clean when the monitor first asked. */
    public boolean isCleanAtStart(@NonNull Object monitor) {
        Boolean clean = cleanAtStart.get(monitor.getClass());
        if (clean == null) {
            clean = isClean();
            cleanAtStart.put(monitor.getClass(), clean);
        }
        return clean;
    }

    /** Recomputes the state and keeps since when the device has been clean. */
    public synchronized void refresh() {
        boolean clean = isClean();
        long since = prefs.getLong(KEY_CLEAN_SINCE, 0);
        if (clean && since == 0) {
            prefs.edit().putLong(KEY_CLEAN_SINCE, System.currentTimeMillis()).apply();
        } else if (!clean && since != 0) {
            prefs.edit().putLong(KEY_CLEAN_SINCE, 0).apply();
        }
    }

    /** Milliseconds the device has been clean, 0 while it is not. */
    public long getTimeInCleanState() {
        refresh();
        long since = prefs.getLong(KEY_CLEAN_SINCE, 0);
        return since == 0 ? 0 : System.currentTimeMillis() - since;
    }

    /** Waits (a few seconds at most) until the package has a verdict, then refreshes the state. */
    public void waitForPackage(String packageName) {
        if (packageName != null) {
            long end = SystemClock.elapsedRealtime() + WAIT_MS;
            while (cache().getEntry(packageName, true) == null && SystemClock.elapsedRealtime() < end) {
                SystemClock.sleep(100);
            }
        }
        refresh();
    }
}
