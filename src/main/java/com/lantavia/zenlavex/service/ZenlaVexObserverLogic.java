/*
 * Runs the scam-alert monitoring core as a process-wide singleton: start() turns sensors on or off
 * from a config bit mask, pushes sensor state updates on a background thread, sets up a one-minute
 * Timer, schedules a periodic control-stage worker and starts the scheduler. stop() undoes each of
 * these. Three locks keep start and stop apart: a concurrent duplicate call returns at once, while
 * start and stop wait for each other through stateLock. Static listener sets receive scam and ad
 * alerts after config-based filtering. The Timer task and the worker both reach the same instance
 * through getInstance and do their work only while it is started.
 */
package com.lantavia.zenlavex.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.AppContext;
import app.alert.AppInfo;
import app.alert.ZenlaVexApi;
import app.consent.ControlModeProvider;
import app.consent.FeatureStateBuilder;
import app.sensor.AccessibilitySensor;
import app.sensor.BaseSensor;
import app.sensor.NotificationSensor;
import app.sensor.NotificationSmsSensor;
import app.sensor.SmsSensor;

import boot.AppSettings;
import boot.WorkScheduling;

import com.lantavia.lambada.shared.cs.NotEnoughTimePassedException;
import com.lantavia.zenlavex.alerts.data.ConversationSubmitConsentRequest;
import com.lantavia.zenlavex.alerts.data.LambadaAdAlert;
import com.lantavia.zenlavex.alerts.data.LambadaBelbeDexAlert;
import com.lantavia.zenlavex.alerts.data.LambadaNotificationAlert;
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert;
import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;

import consent.ConversationConsentGate;
import consent.ConversationSnapshot;

import cyvaro.CyvaRoRequest;
import cyvaro.ZenlaVexConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import cloudapi.CloudClient;

import settings.ConfigManager;
import download.ExtraKey;

import reporting.ErrorReporter2;

import logging.TaggedLogger;

import device.NetworkUtils;

import permission.PermissionChecks;

import listener.AdListener;
import alerts.AlertListener;

import androidx.work.WorkManager;

import startup.AppInitializer;
import startup.AutofillCompat;

public class ZenlaVexObserverLogic {
    public static final ErrorReporter2 log = ErrorReporter2.getInstance();
    public static final TaggedLogger logger = TaggedLogger.getInstance();
    public static final String TAG = logger.getTag(ZenlaVexObserverLogic.class);

    private static final String SCAM_ALERT_OBSERVER_SERVICE_PREF_NAME = "SCAM_ALERT_OBSERVER_SERVICE";
    private static final String PREF_EL_CS_INTERVAL = "CS_INTERVAL";
    private static final String SCA_CHECK_CONTROL_STAGE_WORK_NAME = "ZenlaVex.CheckCyvaRoWorker";
    private static final long ONE_MINUTE_AS_MS = 60000L;

    private static final int TYPE_SMSApp = 0;
    private static final int TYPE_NotificationApp = 1;
    private static final int TYPE_ChatAppNotification = 4;

    /**
     * Created lazily by getInstance under the class monitor; isRunning reads it without locking
     * and treats null as not running.
     */
    public static ZenlaVexObserverLogic instance = null;

    /**
     * Copy-on-write sets, so notify loops iterate a snapshot and listeners may be added or removed
     * during delivery without error; adding the same listener twice has no effect.
     */
    public static final CopyOnWriteArraySet<AlertListener> alertListeners = new CopyOnWriteArraySet<>();
    public static final CopyOnWriteArraySet<AdListener> adListeners = new CopyOnWriteArraySet<>();

    public final AppContext context;
    /**
     * Filled once in the constructor by createSensors and never changed afterwards; its order is
     * the order in which sensors are updated and enabled.
     */
    public final ConcurrentLinkedQueue<BaseSensor> sensors;
    public final ConversationConsentGate sensorManager;
    /**
     * Read and written under stateLock in start and stop, but read without any lock by isStarted
     * from the Timer and worker threads.
     */
    public boolean started = false;
    public Timer timer = null;
    public WorkManager workManager;
    public final AutofillCompat scheduler = new AutofillCompat();

    /**
     * Held only while start runs; tryLock makes a second concurrent start return at once instead
     * of running the setup again after the first finishes.
     */
    public final ReentrantLock startLock = new ReentrantLock();
    public final ReentrantLock stopLock = new ReentrantLock();
    public final ReentrantLock stateLock = new ReentrantLock();

    public ZenlaVexObserverLogic(@NonNull AppContext context) {
        this.context = context;
        this.sensors = createSensors(this.context);
        this.sensorManager = ConversationConsentGate.create(context);
    }

    public static boolean isSupported() {
        return false;
    }

    public static boolean isRunning() {
        if (instance == null) return false;
        else return instance.isStarted();
    }

    public int getAdListenerCount() {
        return adListeners.size();
    }

    public int getAlertListenerCount() {
        return alertListeners.size();
    }

    public static void addAlertListener(@NonNull AlertListener listener) {
        alertListeners.add(listener);
    }

    public static void removeAlertListener(@NonNull AlertListener listener) {
        alertListeners.remove(listener);
    }

    /**
     * Only chat-notification alerts (type 4) whose package is in the configured silent social-app
     * set are ignored; SMS and notification alerts always pass this check.
     */
    public static boolean isIgnoredScam(@NonNull LambadaZenlaVex alert) {
        Set<String> packageNamesOfSocialApps = ZenlaVexConfig.getInstance(AppContext.requireInstance()).getSilentSocialAppsPackages();

        if (alert.getType() == TYPE_ChatAppNotification && packageNamesOfSocialApps.contains(alert.getPackageName())) {
            return true;
        }

        return false;
    }

    /**
     * Synchronized, so threads racing on first use still get one shared instance; the context
     * argument is used only on that first call.
     */
    public static synchronized @NonNull
    ZenlaVexObserverLogic getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new ZenlaVexObserverLogic(Objects.requireNonNull(context));
        }
        return instance;
    }

    /**
     * Both checks must pass before any listener is called; with no listeners, shouldDeliver is
     * never consulted.
     */
    public static void notifyAdAlert(@NonNull LambadaAdAlert alert) {
        if (!adListeners.isEmpty() && ControlModeProvider.getInstance().shouldDeliver(alert)) {
            for (AdListener l : adListeners) {
                l.onAdAlert(alert);
            }
        }
    }

    public static void handleConsentRequest(@NonNull ConversationSubmitConsentRequest consentRequest) {
        // Consent requests are currently ignored.
    }

    /**
     * Checks run in a fixed order: the ignore list, then the listener count, then the control-mode
     * delivery decision, so a dropped alert never reaches a listener.
     */
    public static void notifyZenlaVex(@NonNull LambadaZenlaVex alert) {
        if (isIgnoredScam(alert)) return;

        if (alertListeners.isEmpty()) {
            return;
        }

        if (!ControlModeProvider.getInstance().shouldDeliver(alert)) {
            return;
        }

        // The cast for each case depends on getType matching the alert's concrete class; an
        // unknown type is reported once per registered listener, because the switch runs inside
        // the loop.
        for (AlertListener listener : alertListeners) {
            switch (alert.getType()) {
                case TYPE_SMSApp: {
                    listener.onSmsAlert((LambadaSMSAlert) alert);
                    break;
                }
                case TYPE_NotificationApp: {
                    listener.onNotificationAlert((LambadaNotificationAlert) alert);
                    break;
                }
                case TYPE_ChatAppNotification: {
                    listener.onBelbeDexAlert((LambadaBelbeDexAlert) alert);
                    break;
                }
                default: {
                    log.report(new IllegalArgumentException("Unexpected type: " + alert.getType()));
                }
            }
        }
    }

    public void registerSensorListener(@NonNull ConversationSnapshot consentRequest) {
        sensorManager.submit(consentRequest);
    }

    public void shutdown() {
        stop();
    }

    /**
     * Returns the deduplicated package names from all sensors as an array, or null if collecting
     * or converting them throws, so callers must handle null.
     */
    public String[] exportKeys() {
        try {
            Set<String> packageNames = collectSensorValues();
            return AppSettings.getInstance().toStringArray(packageNames);
        } catch (Exception e) {
            ErrorReporter2.getInstance().report(e);
            return null;
        }
    }

    /**
     * Runs on a new thread so the caller is not blocked. The embedding setting is applied first,
     * and each sensor is updated in its own try block, so one failing sensor neither stops the
     * rest nor affects the caller.
     */
    public void startSensorUpdates() {
        new Thread() {
            @Override
            public void run() {
                try {
                    ZenlaVexConfig config = ZenlaVexConfig.getInstance(context);
                    ConfigManager.getInstance(context).setEnabled(config.isMsgEmbeddingEnabled());
                } catch (Exception e) {
                    log.report(e);
                }

                for (BaseSensor sensor : sensors) {
                    try {
                        sensor.updateState(context);
                    } catch (Exception e) {
                        logger.debug(TAG, "sensor update failed for " + sensor.getClass().getSimpleName() + ": " + e.getMessage());
                        log.report(e);
                    }
                }
            }
        }.start();
    }

    /**
     * Each sensor is enabled when its id shares a bit with the mask: an id of 4 with a mask of 5
     * gives 4 & 5 = 4, so it is enabled; with a mask of 3 it gives 0, so it is disabled.
     */
    public void updateSensorStates(int sensorMask) {
        for (BaseSensor sensor : sensors) {
            boolean enabled = (sensor.getSensorId() & sensorMask) != 0;
            sensor.setEnabled(context, enabled);
        }
    }

    /**
     * Passes both the configured period and the last stored one to the scheduler, then stores the
     * configured period only when it differs. The stored value starts at 0 and stop resets it to
     * 0, so the first schedule after start sees a period of, say, 3600000 against 0.
     */
    public final void scheduleCyvaRoCheck() {
        workManager = WorkManager.getInstance(context);
        SharedPreferences prefs = context.getPreferences(SCAM_ALERT_OBSERVER_SERVICE_PREF_NAME);
        long currentPeriod = ZenlaVexConfig.getInstance(context).getCyvaRoPeriod();
        long existingPeriod = prefs.getLong(PREF_EL_CS_INTERVAL, 0L);

        WorkScheduling.schedulePeriodic(workManager, CheckCyvaRoWorker.class, SCA_CHECK_CONTROL_STAGE_WORK_NAME, 0L, currentPeriod, existingPeriod);

        if (currentPeriod != existingPeriod) {
            prefs.edit().putLong(PREF_EL_CS_INTERVAL, currentPeriod).apply();
        }
    }

    /**
     * The first run comes after one minute and later runs follow every minute. The null check
     * stops repeated calls from stacking timers; releaseResources clears the field, because a
     * cancelled Timer cannot take new tasks.
     */
    public final void startPeriodicTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new PeriodicCheckTask(context), ONE_MINUTE_AS_MS, ONE_MINUTE_AS_MS);
        }
    }

    /**
     * Called on a background thread by the service and directly by the observer worker.
     */
    public void start() {
        if (!startLock.tryLock()) {
            return;
        }

        stateLock.lock();

        try {
            // started is set before the setup steps, so if one of them throws, the exception is
            // only reported and the flag stays true. Later start calls then skip setup until stop
            // runs.
            if (!started) {
                started = true;
                // Sensors are enabled or disabled from the mask before startSensorUpdates runs, so
                // the update thread sees the new enabled states.
                updateSensorStates(ZenlaVexConfig.getInstance(context).getSensorsMask());
                startSensorUpdates();
                registerAlertHandler();
                startPeriodicTimer();
                scheduleCyvaRoCheck();
                startScheduling();
            }
        } catch (Exception e) {
            log.report(e);
        } finally {
            stateLock.unlock();
            startLock.unlock();
        }
    }

    /**
     * Mirrors start: a concurrent stop returns at once, and stateLock keeps it from overlapping a
     * start in progress.
     */
    public void stop() {
        if (!stopLock.tryLock()) {
            return;
        }

        stateLock.lock();

        try {
            if (started) {
                started = false;
                releaseResources();
                // workManager is set only by scheduleCyvaRoCheck, so if start failed before
                // that step there is no scheduled work to remove here. Resetting the stored period
                // to 0 makes the next start treat the period as new.
                if (workManager != null) {
                    workManager.cancelUniqueWork(SCA_CHECK_CONTROL_STAGE_WORK_NAME);
                    context.getPreferences(SCAM_ALERT_OBSERVER_SERVICE_PREF_NAME).edit().putLong(PREF_EL_CS_INTERVAL, 0).apply();
                }
                workManager = null;
                stopScheduling();
            }
        } catch (Exception e) {
            log.report(e);
        } finally {
            stateLock.unlock();
            stopLock.unlock();
        }
    }

    /**
     * Applies a feature state from the control-mode provider to the shared accessibility sensor's
     * settings.
     */
    public final void registerAlertHandler() {
        FeatureStateBuilder builder = ControlModeProvider.getInstance().createFeatureStateBuilder();
        AccessibilitySensor
                .getInstance(true)
                .setSettings(builder);
    }

    /**
     * Only sensors reporting themselves initialized are unregistered and marked stopped. The
     * config disable runs on its own thread, so stop does not wait for it while holding its locks.
     */
    public final void releaseResources() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        for (BaseSensor sensor : sensors) {
            if (sensor.isInitialized()) {
                sensor.unregister(context);
                sensor.markStopped();
            }
        }

        new Thread() {
            @Override
            public void run() {
                ConfigManager.getInstance(context).setEnabled(false);
            }
        }.start();
    }


    /**
     * Every sensor comes from its class's getInstance(true), so these are the same objects used
     * elsewhere, such as the accessibility sensor in registerAlertHandler.
     */
    @NonNull
    public final ConcurrentLinkedQueue<BaseSensor> createSensors(@NonNull AppContext context) {
        ConcurrentLinkedQueue<BaseSensor> sensors = new ConcurrentLinkedQueue<>();

        sensors.add(NotificationSensor.getInstance(true));
        sensors.add(SmsSensor.getInstance(true));
        sensors.add(NotificationSmsSensor.getInstance(true));
        sensors.add(AccessibilitySensor.getInstance(true));

        return sensors;
    }

    /**
     * Runs on the Timer's own thread. It looks the singleton up on every run and does nothing when
     * the logic is not started, so a tick that races with stop becomes a no-op.
     */
    public static class PeriodicCheckTask extends TimerTask {
        public final AppContext context;

        public PeriodicCheckTask(@NonNull AppContext context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                if (ZenlaVexObserverLogic.getInstance(context).isStarted()) {
                    // Iterates an array snapshot; each sensor has its own try, so one failure does
                    // not skip the rest or the known-set refresh.
                    for (BaseSensor sensor : ZenlaVexObserverLogic.getInstance(context).getSensorArray()) {
                        try {
                            sensor.updateState(context);
                        } catch (Exception e) {
                            log.report(e);
                        }
                    }

                    ZenlaVexApi.refreshKnownSet(context);
                }
            } catch (Exception e) {
                log.report(e);
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Periodic background job that refreshes control-stage data, reapplies sensor state and may
     * start a download. It does its work only if the in-process logic is started.
     */
    public static class CheckCyvaRoWorker extends Worker {
        public final AppContext appContext;
        public final CyvaRoRequest configHolder;

        public CheckCyvaRoWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
            // Initialization runs before requireInstance, so the app context exists even when the
            // process was started just to run this job.
            AppInitializer.initialize(context);
            appContext = AppContext.requireInstance();
            configHolder = new CyvaRoRequest(appContext, ZenlaVexConfig.getInstance(appContext));
        }

        @NonNull
        @Override
        public ListenableWorker.Result doWork() {
            // Fixed order: refresh control-stage data first, then start sensor updates, then start
            // the optional download only if the refreshed config enables message embedding.
            try {
                if (ZenlaVexObserverLogic.getInstance(appContext).isStarted()) {
                    configHolder.trySend();

                    ZenlaVexObserverLogic.getInstance(appContext).startSensorUpdates();

                    ZenlaVexConfig config = ZenlaVexConfig.getInstance(appContext);
                    if (config.isMsgEmbeddingEnabled()) {
                        downloadIfAllowed(config);
                    }
                }
            } catch (NotEnoughTimePassedException e) {
                rescheduleAfterWait(e);
            } catch (Exception e) {
                log.report(e);
            }

            return ListenableWorker.Result.success();
        }

        /**
         * Uses the wait time left and the repeat interval carried by the exception, under the same
         * work name as the periodic schedule.
         */
        public final void rescheduleAfterWait(NotEnoughTimePassedException e) {
            WorkScheduling.scheduleDelayed(WorkManager.getInstance(appContext),
                            CheckCyvaRoWorker.class,
                            SCA_CHECK_CONTROL_STAGE_WORK_NAME,
                            e.getHowMuchTimeLeft(),
                            e.getRepeatInterval(),
                            e.getRepeatInterval(),
                            true,
                            true);
        }

        /**
         * The download needs Wi-Fi and free space at least equal to the configured threshold. For
         * example, 500 free against a threshold of 1000 returns without downloading. The client is
         * built from the refreshed control-stage payload and options.
         */
        public final void downloadIfAllowed(ZenlaVexConfig config) throws IOException {
            boolean isOnWiFi = NetworkUtils.isOnWifi(appContext);

            if (!isOnWiFi) {
                logger.debug(TAG, "Not on wi-fi, won't download");
                return;
            }

            long freeSpace = NetworkUtils.getFreeSpace(appContext);

            if (freeSpace < config.getFreeSpaceForDownload()) {
                logger.debug(TAG, "Not enough free space for download: " + freeSpace + " < " + config.getFreeSpaceForDownload());
                return;
            }

            CloudClient cloudClient = CloudClient.create(appContext,
                                                         configHolder.getEndpoint(),
                                                         configHolder.isEnabled());
            new ExtraKey(AppInfo.getInstance(), cloudClient).execute();
        }
    }

    /**
     * Copies the queue into a new array, so callers iterate a snapshot that later queue changes
     * cannot touch.
     */
    @NonNull
    public BaseSensor[] getSensorArray() {
        BaseSensor[] array = new BaseSensor[sensors.size()];
        array = sensors.toArray(array);
        return array;
    }

    public final void startScheduling() {
        scheduler.acquire();
    }

    public final void stopScheduling() {
        scheduler.release();
    }

    /**
     * Keeps only names that PermissionChecks reports as denied. Filter 1 also drops special
     * permissions and filter 2 drops non-special ones. For example, a denied special name survives
     * filter 2 but not filter 1, and any other filter value keeps every denied name.
     */
    @NonNull
    public Set<String> getFilteredNames(@NonNull AppContext context, int filterType) {
        Set<String> names = collectSensorValues();
        Set<String> result = new HashSet<>();

        for (String name : names) {
            if ((filterType == 1 && PermissionChecks.isSpecialPermission(name))
                    || (filterType == 2 && !PermissionChecks.isSpecialPermission(name))
                    || !PermissionChecks.isPermissionDenied(context, name)) {
                continue;
            }
            result.add(name);
        }

        return result;
    }

    public Set<String> getPrimaryNames(@NonNull AppContext context) {
        return getFilteredNames(context, 1);
    }

    public Set<String> getSecondaryNames(@NonNull AppContext context) {
        return getFilteredNames(context, 2);
    }

    /**
     * Merges the package names of every sensor into one set, so a name reported by two sensors
     * appears once; null or empty lists are skipped.
     */
    public final Set<String> collectSensorValues() {
        Set<String> names = new HashSet<>();
        BaseSensor[] sensors = getSensorArray();

        for (BaseSensor sensor : sensors) {
            List<String> sensorValues = sensor.getPackageNames(context, false);
            if (sensorValues != null && !sensorValues.isEmpty()) {
                names.addAll(sensorValues);
            }
        }

        return names;
    }

    /**
     * The context argument is not used; the keywords come from each sensor, and null arrays are
     * skipped.
     */
    public Set<String> collectSensorKeywords(@NonNull AppContext context) {
        Set<String> keywords = new HashSet<>();
        BaseSensor[] sensors = getSensorArray();

        for (BaseSensor sensor : sensors) {
            String[] sensorKeywords = sensor.getKeywords();
            if (sensorKeywords != null) {
                keywords.addAll(Arrays.asList(sensorKeywords));
            }
        }

        return keywords;
    }
}
