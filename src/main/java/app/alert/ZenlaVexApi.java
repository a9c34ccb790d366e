/*
 * Static entry points that callers use to drive the scam alert feature from any Context. Nearly
 * every method first runs AppInitializer.initialize and then works on the AppContext singleton,
 * passing the work to the observer logic, the excepted URL store, the report sender or the service
 * helper. knownSet keeps the last keyword set so refreshKnownSet can tell when it changes. LOCK
 * serializes the two service start paths, bindService and startServiceWithNotification, so only
 * one of them binds the service at a time.
 */
package app.alert;

import reporting.ReportSender;

import android.app.Notification;
import android.content.Context;
import android.content.ServiceConnection;

import androidx.annotation.NonNull;

import app.AppContext;

import app.alerts.exceptions.ExceptedUrlStore;

import app.consent.ControlModeProvider;
import app.consent.FeatureStateBuilder;

import boot.AppSettings;
import boot.ProcessInfo;

import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;
import com.lantavia.zenlavex.service.ZenlaVexServiceHelper;

import scan.SmsScanner;

import errors.ErrorReporter;

import events.Event;

import logging.TaggedLogger;

import permission.PermissionChecks;

import alerts.AlertListener;

import startup.AppInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class ZenlaVexApi {
    public static final TaggedLogger LOGGER = TaggedLogger.getInstance();
    public static final String TAG = LOGGER.getTag(ZenlaVexApi.class);

    /**
     * This lock is reentrant because startServiceWithNotification holds it while calling
     * bindService, which locks it again on the same thread, and a non-reentrant lock would block
     * there.
     */
    public static final ReentrantLock LOCK = new ReentrantLock();

    public static final String[] EMPTY = new String[]{};

    /**
     * Null until getMonitoredSet first runs, and after that it holds the last keyword set recorded
     * by getMonitoredSet or refreshKnownSet.
     */
    public static Set<String> knownSet = null;

    public static void addObserver(@NonNull AlertListener listener) {
        ZenlaVexObserverLogic.addAlertListener(listener);
    }

    public static void addItem(@NonNull Context context, @NonNull String item) {
        // Every method that takes a Context runs this before touching AppContext, so each entry
        // point follows the same setup order.
        AppInitializer.initialize(context);

        ExceptedUrlStore.getInstance(AppContext.requireInstance()).addUrl(item);
    }

    // Checks the service state without a context
    @Deprecated(forRemoval = true)
    public static boolean isActiveLegacy() {
        return ZenlaVexServiceHelper.isBound(null);
    }

    public static boolean isActive(@NonNull Context context) {
        AppInitializer.initialize(context);

        return ZenlaVexServiceHelper.isBound(AppContext.requireInstance());
    }

    public static void refreshKnownSet(@NonNull Context context) {
        AppInitializer.initialize(context);

        AppContext appContext = AppContext.requireInstance();

        // calculate the new set
        Set<String> newSet = ZenlaVexApi.getMonitoredSet(appContext);
        // On the very first call getMonitoredSet has already stored newSet into the null knownSet,
        // so the sets are equal and onKnownSetChanged is not invoked. Later calls invoke it only
        // when the set differs, for example {a,b} followed by {a,c}.
        if (!newSet.equals(knownSet)) {
            knownSet = newSet;
            onKnownSetChanged(newSet);
        }
    }

    public static void removeObserver(@NonNull AlertListener listener) {
        ZenlaVexObserverLogic.removeAlertListener(listener);
    }

    public static void removeItem(@NonNull Context context, @NonNull String item) {
        AppInitializer.initialize(context);

        ExceptedUrlStore.getInstance(AppContext.requireInstance()).removeUrl(item);
    }

    public static void onKnownSetChanged(Set<String> newSet) {
        // intentionally empty
    }

    public static void postEvent(Event event) {
        ErrorReporter.getInstance().post(event);
    }

    public static void sendReport(@NonNull Context context, @NonNull JSONObject report) {
        AppInitializer.initialize(context);

        AppContext appContext = AppContext.requireInstance();

        ReportSender.getInstance(appContext).send(report);
    }

    public static void registerListener(@NonNull Context context, @NonNull FeatureStateBuilder featureState) {
        AppInitializer.initialize(context);

        ControlModeProvider.getInstance().setFeatureState(featureState);
        ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).registerAlertHandler();
    }

    public static void clearItems(@NonNull Context context) {
        AppInitializer.initialize(context);

        ExceptedUrlStore.getInstance(AppContext.requireInstance()).clearUrls();
    }

    @NonNull
    public static Set<String> getMonitoredSet(@NonNull AppContext appContext) {
        AppInitializer.initialize(appContext);

        AppContext context = AppContext.requireInstance();

        Set<String> newSet = ZenlaVexObserverLogic.getInstance(appContext).collectSensorKeywords(context);

        // This seeds knownSet only the first time, so calling this method directly never replaces
        // a set that is already recorded.
        if (knownSet == null) {
            knownSet = newSet;
        }

        return newSet;
    }

    @NonNull
    public static String[] getSetAsArray(@NonNull Context context) {
        AppInitializer.initialize(context);

        AppContext appContext = AppContext.requireInstance();

        Set<String> newSet = ZenlaVexObserverLogic.getInstance(appContext).getPrimaryNames(appContext);

        return AppSettings.getInstance().toArray(newSet);
    }

    @NonNull
    public static ArrayList<Integer> getHashIds(@NonNull Context context) {
        AppInitializer.initialize(context);

        AppContext appContext = AppContext.requireInstance();

        Set<String> newSet = ZenlaVexObserverLogic.getInstance(appContext).getSecondaryNames(appContext);

        ArrayList<Integer> result = new ArrayList<>();

        // An empty set of secondary names yields an empty list rather than null.
        if (!newSet.isEmpty()) {
            for (String entry : newSet) {
                result.add(PermissionChecks.specialPermissionCode(entry));
            }
        }

        return result;
    }

    @NonNull
    public static List<String> getStoredItems(@NonNull Context context) {
        AppInitializer.initialize(context);

        return ExceptedUrlStore.getInstance(AppContext.requireInstance()).getUrls();
    }

    public static void startScanService(@NonNull Context context) {
        AppInitializer.initialize(context);

        ZenlaVexServiceHelper.triggerSensorUpdates(AppContext.requireInstance());
    }

    public static ServiceConnection bindService(@NonNull Context context, FeatureStateBuilder featureState) {
        // Outside the main process the method returns null without initializing or binding, so
        // callers must handle a null connection.
        if (!ProcessInfo.isMainProcess(context)) {
            return null;
        }

        LOCK.lock();
        try {
            AppInitializer.initialize(context);

            final AppContext appContext = AppContext.requireInstance();

            registerListener(appContext, featureState);

            // If the service is already bound, sensor updates are triggered again. Otherwise
            // SmsScanner is created on a new thread, so this call does not wait for it while
            // holding LOCK.
            if (ZenlaVexApi.isActive(appContext)) {
                LOGGER.debug(TAG, "Already initialized");

                ZenlaVexApi.startScanService(appContext);
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        SmsScanner.getInstance(appContext);
                    }
                }.start();
            }

            // This check is separate from the isActive check above: a running service hands back
            // its existing connection instead of being bound again.
            if (!ZenlaVexServiceHelper.isServiceRunning()) {
                return ZenlaVexServiceHelper.bindService(appContext);
            } else {
                return ZenlaVexServiceHelper.getConnection();
            }
        } finally {
            LOCK.unlock();
        }
    }

    public static ServiceConnection startServiceWithNotification(
            @NonNull Context context,
            Notification notification,
            int notificationId,
            FeatureStateBuilder featureState
    ) {
        if (!ProcessInfo.isMainProcess(context)) {
            return null;
        }

        LOCK.lock();
        try {
            AppInitializer.initialize(context);

            // The notification reaches the service helper before bindService runs, so it is
            // already in place when the service is bound or reused.
            ZenlaVexServiceHelper.setNotificationForServices(notification, notificationId);

            return bindService(context, featureState);
        } finally {
            LOCK.unlock();
        }
    }
}
