/*
 * Runs a process-wide singleton that owns a fixed queue of monitor objects, starts and stops them
 * as a group, and routes every event they report into the usage store, the event dispatcher and
 * any registered listeners. start2 marks the logic started and registers preferences. It then runs
 * the init monitor once, updates every monitor on a background thread, schedules two periodic
 * background jobs, starts a ten-second Timer and begins observing. stop reverses this, cancelling
 * the jobs by name and zeroing their stored intervals. The nested timer task and jobs look up the
 * singleton and act only while isRunning is true; startLock and stopLock drop overlapping
 * duplicate calls, and stateLock makes start and stop run one after the other.
 */
package com.lantavia.lambada.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lantavia.lambada.shared.cs.NotEnoughTimePassedException;
import com.lantavia.lambada.sensors.PackageChangedSensor;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventDispatcher;
import app.event.EventListener;
import app.lambada.core.LambadaManager;
import app.monitor.AbstractNotificationListener;
import app.monitor.AccessibilityModule;
import app.monitor.AccessibilityServiceMonitor;
import app.monitor.BatteryOptimizationMonitor;
import app.monitor.BatteryStateMonitor;
import app.monitor.CameraStateMonitor;
import app.monitor.DefaultBrowserMonitor;
import app.monitor.DefaultDialerMonitor;
import app.monitor.DefaultKeyboardMonitor;
import app.monitor.DefaultLauncherMonitor;
import app.monitor.DefaultSmsMonitor;
import app.monitor.DeviceAdminMonitor;
import app.monitor.DeviceBootMonitor;
import app.monitor.DeviceOwnerMonitor;
import app.monitor.FalxScanMonitor;
import app.monitor.FileSystemMonitor;
import app.monitor.GooglePlayProtectMonitor;
import app.monitor.InstallMonitor;
import app.monitor.LabelClashMonitor;
import app.monitor.LambadaInitMonitor;
import app.monitor.LanguageMonitor;
import app.monitor.NotificationAccessMonitor;
import app.monitor.NotificationAlertListener;
import app.monitor.NotificationCallListener;
import app.monitor.NotificationChecker;
import app.monitor.OverlayPermissionMonitor;
import app.monitor.PlayProtectMonitor;
import app.monitor.ScreenStateMonitor;
import app.monitor.ScreenshotMonitor;
import app.monitor.SettingsMonitor;
import app.monitor.SmsMonitor;
import app.monitor.TimeMonitor;
import app.monitor.TwoFactorNotifier;
import app.monitor.UsageSessionMonitor;
import app.monitor.UserProfileMonitor;
import app.monitor.UsbMonitor;
import app.monitor.ConnectivityMonitor;
import app.monitor.AppPermissionMonitor;

import boot.AppSettings;
import boot.WorkScheduler;

import control.ControlStageConfig;

import reporting.ErrorReporter2;

import logging.TaggedLogger;

import prefs.PrefsStore;

import observer.ObserverManager;

import androidx.work.WorkManager;

import startup.AppInitializer;
import startup.AutofillCompat;

import usage.UsageStore;

import lifecycle.ListenerCallback;

import listener.ListenerEvent;

import packages.PackageRegistry;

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

public class LambadaObserverLogic implements AbstractNotificationListener.Listener {

    @NonNull
    public final AppContext context;

    public final ErrorReporter2 errorReporter = ErrorReporter2.getInstance();

    public final TaggedLogger log = TaggedLogger.getInstance();
    public final String tag = log.tagFor(this);

    /**
     * Acquired as the last step of a start and released as the last step of a stop.
     */
    public final AutofillCompat suspendState = new AutofillCompat();


    /**
     * Assigned from o0_2.h(context) in scheduleWorkers and reset to null in stop. stop cancels the
     * named jobs only when this is non-null, so a start that failed before scheduling skips the
     * cancellation.
     */
    public WorkManager workManager;

    /**
     * Written only under stateLock, in start2 and stop, but read without a lock by isRunning,
     * which the timer task and both jobs check before doing any work.
     */
    public boolean started = false;
    @NonNull
    public final ConcurrentLinkedQueue<AbstractNotificationListener> workers;
    /**
     * A copy-on-write set lets onListenerEvent and onAppEvent iterate listeners while another
     * thread adds or removes one, without ConcurrentModificationException.
     */
    public final Set<EventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Created lazily by the first onAppEvent and never reset by stop or cleanup, so the same
     * dispatcher survives restarts.
     */
    public EventDispatcher eventRecorder = null;


    /**
     * Non-null only between startTimer and cleanup; startTimer treats null as meaning that no
     * timer is running.
     */
    public Timer timer = null;

    /**
     * Filled by getInstance. isActive reads this slot directly so that it can answer false without
     * creating an instance.
     */
    public static LambadaObserverLogic instance = null;

    public final IBinder binder = new ObserverBinder();

    public final ObserverManager observerManager;



    /**
     * Only ever tried, never waited on: a second start2 that arrives while one is in progress
     * returns at once instead of blocking.
     */
    public final ReentrantLock startLock = new ReentrantLock();
    public final ReentrantLock stopLock = new ReentrantLock();

    /**
     * Taken by both start2 and stop around their check of started, so a start and a stop racing
     * each other run one after the other rather than interleaving.
     */
    public final ReentrantLock stateLock = new ReentrantLock();


    /**
     * Scheduled by startTimer every 10 000 ms. It updates each monitor and then refreshes the
     * package set, but only while the singleton reports that it is running.
     */
    public static class PeriodicCheckTask extends TimerTask {

        public final ErrorReporter2 errorReporter = ErrorReporter2.getInstance();

        public final TaggedLogger log = TaggedLogger.getInstance();
        public final String tag = log.tagFor(this);

        @NonNull
        public final AppContext context;

        public PeriodicCheckTask(@NonNull AppContext context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                LambadaObserverLogic owner = LambadaObserverLogic.getInstance(context);

                if(owner.isRunning()) {
                    // Loops over a snapshot array. Each update has its own try, so one failing
                    // monitor neither skips the others nor the package refresh that follows.
                    for(AbstractNotificationListener w : owner.toWorkerArray()) {
                        try {
                            w.update(context);
                        } catch (Exception ex) {
                            errorReporter.report(ex);
                        }
                    }

                    LambadaManager.refreshPackageSet(context);
                }
            } catch (Exception e) {
                // catch anything so timer thread doesn't die
                errorReporter.report(e);
            }
        }
    }

    /**
     * Periodic job scheduled by scheduleWorkers under "Lambada.SendEventsWorker" at the
     * event-sending period. Each run flushes the usage store only while the logic is running;
     * errors are reported, and the same Result.e() value is returned either way.
     */
    public static class SendEventsWorker extends Worker {

        public final ErrorReporter2 errorReporter = ErrorReporter2.getInstance();

        public final TaggedLogger log = TaggedLogger.getInstance();
        public final String tag = log.tagFor(this);

        @NonNull
        public final AppContext context;

        public SendEventsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            // Initialises the app before reading AppContext.requireInstance, since WorkManager can
            // construct this job in a process where nothing else has run yet.
            AppInitializer.initialize(context);
            this.context = AppContext.requireInstance();
        }

        @NonNull
        @Override
        public Result doWork() {
            try {
                if(LambadaObserverLogic.getInstance(context).isRunning()) {
                    UsageStore store = UsageStore.getInstance(context);
                    store.flush();
                }
            } catch (Exception e) {
                errorReporter.report(e);
            }

            return Result.success();
        }
    }

    /**
     * Periodic job under "Lambada.CheckCyvaRoWorker". While the logic runs, it asks the
     * usage store to check and then updates every monitor on a new thread.
     */
    public  static class CheckCyvaRoWorker extends Worker {

        public final ErrorReporter2 errorReporter = ErrorReporter2.getInstance();

        public final TaggedLogger log = TaggedLogger.getInstance();
        public final String tag = log.tagFor(this);

        @NonNull
        public final AppContext context;

        public CheckCyvaRoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            AppInitializer.initialize(context);
            this.context = AppContext.requireInstance();
        }

        /**
         * Schedules the job again from the timing carried by the exception: getHowMuchTimeLeft
         * goes in the first timing slot, and getRepeatInterval is passed both as the new and as
         * the previous interval.
         */
        public final void rescheduleCheck(NotEnoughTimePassedException e) {
            WorkManager wmw = WorkManager.getInstance(context);
            WorkScheduler.schedule(wmw, CheckCyvaRoWorker.class, "Lambada.CheckCyvaRoWorker",
                    e.getHowMuchTimeLeft(),
                    e.getRepeatInterval(),
                    e.getRepeatInterval(),
                    true, true
            );
        }

        @NonNull
        @Override
        public Result doWork() {
            try {
                if(LambadaObserverLogic.getInstance(context).isRunning()) {
                    UsageStore store = UsageStore.getInstance(context);
                    // check() can throw NotEnoughTimePassedException. When it does,
                    // runWorkersAsync is skipped for this run, and the catch below reschedules the
                    // job instead of reporting an error.
                    store.check();

                    LambadaObserverLogic.getInstance(context).runWorkersAsync();
                }
            } catch (NotEnoughTimePassedException ex) {
                rescheduleCheck(ex);
            } catch (Exception e) {
                errorReporter.report(e);
            }

            return Result.success();
        }

    }

    /**
     * observerManager must be assigned before createWorkerQueue runs, because that method asks
     * observerManager for extra monitors.
     */
    public LambadaObserverLogic(@NonNull AppContext context) {
        this.context = context;
        observerManager = ObserverManager.getInstance(context);

        this.workers = this.createWorkerQueue(context);
    }

    @NonNull
    public synchronized static LambadaObserverLogic getInstance(@NonNull AppContext context) {
        if(LambadaObserverLogic.instance == null) {
            LambadaObserverLogic.instance = new LambadaObserverLogic(Objects.requireNonNull(context));
        }

        return LambadaObserverLogic.instance;
    }

    /**
     * Unlike getInstance, this never creates the singleton, and it returns false before the first
     * getInstance call.
     */
    public static boolean isActive() {
        if(LambadaObserverLogic.instance == null) {
            return false;
        }

        return LambadaObserverLogic.instance.isRunning();
    }

    @Override
    public void deliver(ListenerEvent event, ListenerCallback callback) {
        // store events
        UsageStore.getInstance(this.context).record(event);

        for(EventListener l : this.listeners) {
            l.onMessage(event);
        }
    }

    @Override
    synchronized public void deliverDirect(AppEvent event, ListenerCallback callback) {
        if(this.eventRecorder == null) {
            // lazy init
            this.eventRecorder = new EventDispatcher(
                    this.context,
                    ControlStageConfig.getInstance(this.context)
            );
        }

        this.eventRecorder.enqueue(event);

        for(EventListener l : this.listeners) {
            l.onEvent(event);
        }
    }

    /**
     * Run from stop while stateLock is held. Each initialised monitor is destroyed and marked
     * destroyed so that a later cleanup skips it, and the shared handler thread is released only
     * after all monitors are done.
     */
    public final void cleanup() {
        log.debug(tag, "cleanup");
        PrefsStore.getInstance().unregister(context);

        if(timer != null)  {
            timer.cancel();
            timer = null;
        }

        for(AbstractNotificationListener w : workers) {
            if(w.isInitialized()) {
                w.onServiceDestroy(context);
                w.markDestroyed();
            }
        }

        AbstractNotificationListener.releaseSharedHandlerThread();
    }

    @NonNull
    public final ConcurrentLinkedQueue<AbstractNotificationListener> createWorkerQueue(@NonNull AppContext context) {
        ConcurrentLinkedQueue<AbstractNotificationListener> workers = new ConcurrentLinkedQueue<>();

        workers.add(NotificationChecker.getInstance());
        workers.add(NotificationAlertListener.getInstance());
        workers.add(SmsMonitor.getInstance());
        workers.add(AccessibilityModule.getInstance(context));
        workers.add(InstallMonitor.getInstance());
        workers.add(LabelClashMonitor.getInstance());
        workers.add(ScreenStateMonitor.getInstance());
        workers.add(ConnectivityMonitor.getInstance());
        workers.add(UsbMonitor.getInstance());
        workers.add(SettingsMonitor.getInstance());
        workers.add(PlayProtectMonitor.getInstance());
        workers.add(DeviceBootMonitor.getInstance());
        workers.add(FileSystemMonitor.getInstance());
        workers.add(ScreenshotMonitor.getInstance());
        workers.add(CameraStateMonitor.getInstance());
        workers.add(BatteryStateMonitor.getInstance());
        workers.add(PackageChangedSensor.getInstance());
        workers.add(AppPermissionMonitor.getInstance());
        workers.add(TimeMonitor.getInstance());
        workers.add(FalxScanMonitor.getInstance());
        workers.add(LanguageMonitor.getInstance());
        workers.add(AccessibilityServiceMonitor.getInstance());
        workers.add(NotificationAccessMonitor.getInstance());
        workers.add(DefaultLauncherMonitor.getInstance());
        workers.add(DefaultSmsMonitor.getInstance());
        workers.add(DefaultKeyboardMonitor.getInstance());
        workers.add(DefaultDialerMonitor.getInstance());
        workers.add(DefaultBrowserMonitor.getInstance());
        workers.add(DeviceAdminMonitor.getInstance());
        workers.add(UserProfileMonitor.getInstance());
        workers.add(DeviceOwnerMonitor.getInstance());
        workers.add(BatteryOptimizationMonitor.getInstance());
        workers.add(GooglePlayProtectMonitor.getInstance());
        workers.add(OverlayPermissionMonitor.getInstance());
        workers.add(NotificationCallListener.getInstance());
        workers.add(TwoFactorNotifier.getInstance());


        // UsageSessionMonitor is added only on Android 10 (Q) and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            workers.add(UsageSessionMonitor.getInstance(context));
        }

        // From observer modules
        List<AbstractNotificationListener> additionalModules = observerManager.getAdditionalMonitors(this);

        // A null or empty list from observerManager adds nothing.
        if (additionalModules != null && !additionalModules.isEmpty()) {
            workers.addAll(additionalModules);
        }

        // set listener for all sensors
        for(AbstractNotificationListener l : workers) {
            l.setListener(this);
        }

        return workers;
    }

    @NonNull
    public final AbstractNotificationListener[] toWorkerArray() {
        AbstractNotificationListener[] tmp = new AbstractNotificationListener[this.workers.size()];
        return this.workers.toArray(tmp);
    }

    /**
     * Builds the union of the lists each monitor returns from listPackages(context, false),
     * skipping null or empty lists. The HashSet drops repeats: monitors returning [a, b] and [b,
     * c] give {a, b, c}.
     */
    public final Set<String> collectWorkerNames() {
        Set<String> packages = new HashSet<>();

        for(AbstractNotificationListener inst : toWorkerArray()) {
            List<String> pkgs = inst.listPackages(this.context, false);
            if(pkgs != null && !pkgs.isEmpty()) {
                packages.addAll(pkgs);
            }
        }

        return packages;
    }

    /**
     * Same union as collectWorkerNames, but built from each monitor's getPackages array; null
     * arrays are skipped.
     */
    public Set<String> collectWorkerStrings(@NonNull AppContext context) {
        Set<String> packages = new HashSet<>();

        for(AbstractNotificationListener inst : toWorkerArray()) {
            String[] pkgs = inst.getPackages();
            if(pkgs != null) {
                packages.addAll(Arrays.asList(pkgs));
            }
        }

        return packages;
    }

    /**
     * The flag lives in AccessibilityModule. start2 can only set it to true; it never clears it.
     */
    public boolean isFeatureEnabled() {
        return AccessibilityModule.getInstance(this.context).isEnabled2();
    }

    public boolean isRunning() {
        return this.started;
    }

    public final void acquireSuspend() {
        this.suspendState.acquire();
    }

    public final void releaseSuspend() {
        this.suspendState.release();
    }

    public void onDestroy() {
        log.debug(tag, "onDestroy");
        this.stop();
    }

    /**
     * Passes the collected names through AppSettings.filterPackages. Any exception is reported and
     * null is returned, so callers must handle a null array.
     */
    public String[] getWorkerNames() {
        try {
            return AppSettings.getInstance().filterPackages(this.collectWorkerNames());

        } catch (Exception e) {
            errorReporter.report(e);
            return null;
        }
    }

    /**
     * Runs the init monitor outside the worker queue: it gets this object as its listener, one
     * update and a start. Its instance is then cleared so that the next getInstance builds a fresh
     * one. A failure is reported and does not stop start2.
     */
    public final synchronized void initSensors() {
        LambadaInitMonitor lambadaInit = LambadaInitMonitor.getInstance();
        
        try {
            lambadaInit.setListener(this);
            lambadaInit.update(context);
            lambadaInit.start();
            LambadaInitMonitor.clearInstance();

        } catch (Exception e) {
            errorReporter.report(e);
        }
    }

    /**
     * Each call starts a new thread that refreshes the package registry and then updates every
     * monitor in queue order. Failures are reported per step, so one bad monitor does not stop the
     * rest; calls are not merged, so overlapping calls run their updates at the same time.
     */
    public void runWorkersAsync() {
        Thread t = new Thread() {
            @Override
            public void run() {

                try {
                    PackageRegistry.getInstance(context).refresh();
                } catch (Exception ex) {
                    errorReporter.report(ex);
                }

                for(AbstractNotificationListener w: workers) {
                    try {
                        w.update(context);
                    } catch (Exception ex) {
                        errorReporter.report(ex);
                    }
                }
            }
        };

        t.start();
    }

    public void setFeatureEnabled(boolean isEnabled) {
        AccessibilityModule.getInstance(this.context).setEnabled2(isEnabled);
    }

    /**
     * The first check runs after 10 000 ms and then every 10 000 ms; a call made while a timer
     * already exists does nothing.
     */
    public final void startTimer() {
        if(timer == null) {
            timer = new Timer();

            TimerTask task = new PeriodicCheckTask(context);
            timer.schedule(task, 10000, 10000);
        }
    }

    /**
     * For each job, the interval last stored in "LAMBADA_OBSERVER_SERVICE" (0 when never stored or
     * after stop) is passed next to the new one, and the new value is saved only if it differs.
     * Example: a period of 3600000 with 0 stored is scheduled and saved; a later start with the
     * same period leaves the preference untouched.
     */
    public final void scheduleWorkers() {
        workManager = WorkManager.getInstance(context);

        SharedPreferences sp = this.context.getPreferences("LAMBADA_OBSERVER_SERVICE");
        ControlStageConfig csConfig = ControlStageConfig.getInstance(context);

        long freq = csConfig.getEventSendingPeriod();                   // event sending period
        long oldFreq = sp.getLong("SEND_EVENTS_INTERVAL", 0);       // previous sending frequency
        WorkScheduler.schedule(workManager, SendEventsWorker.class, "Lambada.SendEventsWorker",
                freq,
                freq,
                oldFreq,
                true,
                false
        );
        if(freq != oldFreq) {
            sp.edit().putLong("SEND_EVENTS_INTERVAL",freq).apply();
        }

        freq = csConfig.getCyvaRoPeriod();                    // control stage check period
        oldFreq = sp.getLong("CS_INTERVAL", 0);   // previous cs check period
        // Unlike the event job, which passes its period in the first timing slot, this job passes
        // a fixed 10000L there.
        WorkScheduler.schedule(workManager, CheckCyvaRoWorker.class, "Lambada.CheckCyvaRoWorker",
                10000L,
                freq,
                oldFreq,
                true,
                false
        );
        if(freq != oldFreq) {
            sp.edit().putLong("CS_INTERVAL", freq).apply();
        }
    }

    /**
     * Runs the start steps at most once per started period. The try-lock drops concurrent callers,
     * and the started check turns repeat calls into no-ops. started is set before the steps run,
     * so an exception part-way through is reported and leaves started true, and a later stop still
     * runs cleanup.
     */
    public void start2(boolean isFeatureEnabled) {
        if(!this.startLock.tryLock()) {
            // already starting
            return;
        }

        this.stateLock.lock();
        try {
            if (!started) {

                log.debug(tag, "start " + isFeatureEnabled);

                started = true;

                // Only turns the feature on; passing false leaves whatever AccessibilityModule
                // already holds.
                if(isFeatureEnabled) {
                    this.setFeatureEnabled(true);
                }

                PrefsStore.getInstance().register(this.context);

                this.initSensors();

                // Monitor updates run on their own thread, so start2 goes on to scheduling and the
                // timer without waiting for them.
                runWorkersAsync();

                scheduleWorkers();

                startTimer();

                observerManager.startObserving(this.context);

                acquireSuspend();
            }

        } catch (Exception e) {
            errorReporter.report(e);
        } finally {
            this.stateLock.unlock();
            this.startLock.unlock();
        }
    }

    /**
     * Mirror of start2 with its own try-lock. A stop that arrives during a start waits on
     * stateLock, then sees started as true and tears everything down; a stop while not started
     * does nothing.
     */
    public void stop() {
        if(!this.stopLock.tryLock()) {
            // already stopping
            return;
        }

        this.stateLock.lock();
        try {
            if (started) {
                log.debug(tag, "stop");

                started = false;

                cleanup();

                // Cancels the jobs by the same unique names used when scheduling them. Resetting
                // the stored intervals to 0 makes the next scheduleWorkers see both intervals as
                // changed and save them again.
                if(this.workManager != null) {
                    this.workManager.cancelUniqueWork("Lambada.SendEventsWorker");
                    this.workManager.cancelUniqueWork("Lambada.CheckCyvaRoWorker");


                    SharedPreferences sp = this.context.getPreferences("LAMBADA_OBSERVER_SERVICE");
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putLong("SEND_EVENTS_INTERVAL", 0);
                    ed.putLong("CS_INTERVAL", 0);
                    ed.apply();
                }
                this.workManager = null;

                releaseSuspend();
            }
        } catch (Exception e) {
            errorReporter.report(e);
        } finally {
            this.stateLock.unlock();
            this.stopLock.unlock();
        }
    }

    public class ObserverBinder extends Binder {
    }

}
