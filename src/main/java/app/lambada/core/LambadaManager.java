/*
 * Static entry points that start, refresh and query the detection service, and that pass events,
 * configuration, BX messages and error listeners on to other singletons. Almost every method first
 * runs AppInitializer.initialize with the caller's context and then takes
 * AppContext.requireInstance(), so callers need no separate setup step. start and
 * startWithNotification return null outside the main process and otherwise run their bodies under
 * one shared lock. The last monitored package set is kept in a static field so refreshPackageSet
 * can tell when it changes.
 */
package app.lambada.core;

import android.app.Notification;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;

import androidx.annotation.NonNull;

import app.AppContext;
import app.cache.CacheManager2;
import boot.AppSettings;
import boot.ProcessInfo;
import bx.BxMessage;
import bx.Handler;
import com.lantavia.lambada.service.LambadaObserverLogic;
import com.lantavia.lambada.service.ServiceConnector;
import com.lantavia.lambada.stats.ForegroundStats;
import errors.ErrorListener;
import flags.FeatureFlags;
import logging.TaggedLogger;
import presentation.InlinePresentationFactory;
import reporting.ErrorReporter2;
import scan.SmsScanner;
import startup.AppInitializer;
import store.CacheStore;

import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Class for managing initialization of Lambada.
 */
@SuppressWarnings("unused")
public class LambadaManager {
    public static final TaggedLogger logger = TaggedLogger.getInstance();
    public static final String TAG = logger.getTag(LambadaManager.class);
    /**
     * Guards the bodies of start and startWithNotification. Because it is reentrant,
     * startWithNotification can call start while already holding it; a non-reentrant lock would
     * deadlock there.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    /**
     * Single receiver for dispatchMessage. It is null until setHandler is called, and any message
     * that arrives before then is logged and dropped.
     */
    public static Handler handler = null;
    public static final String[] EMPTY_ARRAY = {};
    /**
     * Last package set seen, null until getPackagesToMonitor first runs. It refers to the same set
     * object that getPackagesToMonitor returned, not to a copy.
     */
    public static Set<String> lastPackages = null;

    /**
     * Adds an entry to the cache store.
     *
     * @param context returned by Context.getApplicationContext()
     * @param input   entry to add
     */
    public static void reportEvent(@NonNull Context context, @NonNull String input) {
        // The entry goes to the CacheStore singleton; cancel removes it again, clearState drops
        // all entries and getQueuedItems lists them.
        AppInitializer.initialize(context);
        CacheStore.getInstance(AppContext.requireInstance()).add(input);
    }

    /**
     * Refresh package list.
     *
     * @param context returned by Context.getApplicationContext()
     */
    public static void refreshPackageSet(@NonNull Context context) {
        AppInitializer.initialize(context);
        // getPackagesToMonitor fills lastPackages itself while it is null, so on the first call
        // both names refer to the same object, equals is true and onPackageSetChanged is skipped.
        // Later it fires only when the contents differ, e.g. {A,B} followed by {A,B,C}.
        Set<String> newPackages = getPackagesToMonitor(AppContext.requireInstance());
        if (!newPackages.equals(lastPackages)) {
            lastPackages = newPackages;
            onPackageSetChanged(newPackages);
        }
    }

    /**
     * Called when the monitored set changes; does nothing.
     *
     * @param goingToUse the new set
     */
    public static void onPackageSetChanged(Set<String> goingToUse) {}

    /**
     * Clears state.
     *
     * @param context returned by Context.getApplicationContext()
     */
    public static void clearState(@NonNull Context context) {
        AppInitializer.initialize(context);
        CacheStore.getInstance(AppContext.requireInstance()).clear();
    }

    /**
     * Returns a set with the packages to monitor.
     *
     * @param context the app context
     */
    public static @NonNull Set<String> getPackagesToMonitor(@NonNull AppContext context) {
        var udis = LambadaObserverLogic.getInstance(context);
        // The set from collectWorkerStrings is changed in place below, then returned and possibly
        // cached, so callers share this object with lastPackages.
        var s = udis.collectWorkerStrings(context);
        // Not reported on API 29 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 (Q) and later the usage-stats entry is removed, so the returned set and
            // any change detection never depend on it.
            s.remove("PACKAGE_USAGE_STATS");
        }
        // Seeds the cache only on first use; afterwards refreshPackageSet alone compares and
        // replaces it.
        if (lastPackages == null) {
            lastPackages = s;
        }
        return s;
    }

    /**
     * Entries that are in the cache.
     *
     * @param context returned by Context.getApplicationContext()
     */
    public static @NonNull List<String> getQueuedItems(@NonNull Context context) {
        AppInitializer.initialize(context);
        return CacheStore.getInstance(AppContext.requireInstance()).getItems();
    }

    /**
     * Starts Lambada with the provided notification.
     *
     * @param context returned by Context.getApplicationContext()
     * @param notification
     * @param id
     * @param notificationHasCloseButton
     */
    public static ServiceConnection startWithNotification(@NonNull Context context, Notification notification, int id, boolean notificationHasCloseButton) {
        ServiceConnection ret;
        // Outside the main process this logs the process name and returns null before taking the
        // lock or changing any state, so callers must handle a null connection.
        if (!ProcessInfo.isMainProcess(context)) {
            var process = ProcessInfo.getProcessName(context);
            logger.warn(TAG, String.format("Won't initialize (current process \"%s\")", process));
            return null;
        }
        // Holding the lock across all three steps means ServiceConnector already has the
        // notification and id by the time start runs.
        lock.lock();
        try {
            AppInitializer.initialize(context);
            ServiceConnector.setNotification(notification, id);
            // The boolean is passed on as start's useBx argument. start takes the lock again,
            // which the reentrant lock allows.
            ret = start(context, notificationHasCloseButton);
        } finally {
            // Released in finally, so an exception from initialization or start cannot leave the
            // lock held and block later callers.
            lock.unlock();
        }
        return ret;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // Initialization
    //

    /**
     * Starts Lambada.
     *
     * @param context returned by Context.getApplicationContext()
     */
    public static ServiceConnection start(@NonNull Context context, boolean useBx) {
        ServiceConnection ret;
        if (!ProcessInfo.isMainProcess(context)) {
            var process = ProcessInfo.getProcessName(context);
            logger.warn(TAG, String.format("Won't initialize (current process \"%s\")", process));
            return null;
        }
        lock.lock();
        try {
            AppInitializer.initialize(context);
            AppContext appContext = AppContext.requireInstance();

            // This only turns BX on. Passing false leaves the current setting as it is rather than
            // turning it off.
            if (useBx) {
                setBxEnabled(appContext, true);
            }

            // Here "initialized" means ServiceConnector reports the service as running. In that
            // case only a refresh is done and the setup below is skipped.
            if (isInitialized(appContext)) {
                logger.debug(TAG, "Already initialized");
                refresh(appContext);
            } else {
                logger.debug(TAG, "Initializing: " + useBx);
                // CacheManager2 is set up on the calling thread. CacheStore, ForegroundStats and
                // SmsScanner are set up on a new thread, so the lock is not held while they run,
                // and they may still be starting when start returns.
                CacheManager2.getInstance(appContext);
                (new Thread() { // set these up off the calling thread
                    public void run() {
                        CacheStore.getInstance(appContext);
                        ForegroundStats.initialize(appContext);
                        SmsScanner.getInstance(appContext);
                    }
                }).start();
                FeatureFlags.setEnabled(true);
            }

            // An existing connection is reused, so repeated calls return it instead of calling
            // connect again.
            if (!ServiceConnector.isServiceBound()) {
                ret = ServiceConnector.startObserver(appContext, useBx);
            } else {
                ret = ServiceConnector.getServiceConnection();
            }
        } finally {
            lock.unlock();
        }
        return ret;
    }

    /**
     * Tells whether the detection is enabled or not.
     *
     * @param context returned by Context.getApplicationContext()
     */
    public static boolean isEnabled(@NonNull Context context) {
        AppInitializer.initialize(context);
        // Detection counts as enabled unless DetectionSettings explicitly reports it as disabled.
        return !AppSettings.getInstance().isDisabled();
    }

    /**
     * Tells whether service is running or not.
     *
     * @return true if running
     */
    @Deprecated(forRemoval = true)
    public static boolean isServiceRunning() {
        // Passes a null context to isRunning, whereas isInitialized supplies the app context.
        return ServiceConnector.isRunning(null);
    }

    /**
     * Tells whether initialized or not.
     *
     * @param context returned by Context.getApplicationContext()
     * @return true if initialized
     */
    public static boolean isInitialized(@NonNull Context context) {
        AppInitializer.initialize(context);
        return ServiceConnector.isRunning(AppContext.requireInstance());
    }

    /**
     * Refreshes the running service.
     *
     * @param context returned by Context.getApplicationContext()
     */
    public static void refresh(@NonNull Context context) {
        // Applies the same main-process check as start, but only logs and returns. This method
        // takes no lock, so it can run while a start is in progress.
        if (!ProcessInfo.isMainProcess(context)) {
            var process = ProcessInfo.getProcessName(context);
            logger.warn(TAG, String.format("Won't refresh (current process \"%s\")", process));
            return;
        }
        AppInitializer.initialize(context);
        ServiceConnector.runWorkers(AppContext.requireInstance());
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // Specific entity insertion
    //

    /**
     * Removes an entry from the cache store.
     *
     * @param context returned by Context.getApplicationContext()
     * @param s entry to remove
     */
    public static void cancel(@NonNull Context context, @NonNull String s) {
        AppInitializer.initialize(context);
        CacheStore.getInstance(AppContext.requireInstance()).remove(s);
    }

    /**
     * Passes a BX message to the handler, if one is set.
     *
     * @param msg the message
     */
    public static void dispatchMessage(@NonNull BxMessage msg) {
        // With no handler set, the message is logged and dropped rather than queued.
        if (null == handler) {
            logger.warn(TAG, "No handler for BX: " + msg);
            return;
        }
        handler.handle(msg);
    }

    public static void setHandler(@NonNull Handler han) {
        // Replaces any earlier handler; only the most recent one receives messages.
        handler = han;
    }

    /**
     * Sets whether to use BX or not.
     *
     * @param context returned by Context.getApplicationContext()
     * @param enable  true if to use, false otherwise
     */
    public static void setBxEnabled(@NonNull Context context, boolean enable) {
        logger.debug(TAG, "Set BX: " + enable);
        AppInitializer.initialize(context);
        // Applies to the same LambadaObserverLogic singleton that getPackagesToMonitor asks for
        // its monitored strings.
        LambadaObserverLogic.getInstance(AppContext.requireInstance()).setFeatureEnabled(enable);
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // Listeners
    //

    public static void addListener(ErrorListener listener) {
        ErrorReporter2.getInstance().addListener(listener);
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // Server configuration
    //

    public static void submitConfig(@NonNull Context context, @NonNull JSONObject json) {
        AppInitializer.initialize(context);
        // The whole JSON object is passed to applyConfig; this method neither reads nor checks it.
        InlinePresentationFactory.getInstance(AppContext.requireInstance()).applyConfig(json);
    }
}
