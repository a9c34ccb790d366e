/*
 * Android service that hosts the observer logic. start3 starts it, through a foreground-start job
 * on Android 8 and later or a plain startService before that, and optionally binds to it.
 * onStartCommand promotes it to the foreground with a stored notification and then starts
 * LambadaObserverLogic on a new thread, and onDestroy stops that logic. The notification and
 * service id are static: they are set through setForegroundNotification and taken from the intent
 * extras only if still null. When Android 12 or later refuses the foreground start with a
 * restriction exception, the service queues LambadaObserverWorker as a fallback and stops itself.
 */
package com.lantavia.lambada.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import app.AppContext;

import boot.AppSettings;

import com.lantavia.lambada.shared.service.FgServiceStartWorker;

import reporting.ErrorReporter2;

import logging.TaggedLogger;

import observer.ForegroundExceptions;

import startup.AppInitializer;

import services.ServiceTracker;
import android.content.pm.ServiceInfo;

public class LambadaObserverService extends Service {

    public class ServiceBinder extends Binder {
        public LambadaObserverService getService() {
            return LambadaObserverService.this;
        }
    }

    public static final ErrorReporter2 errorReporter = ErrorReporter2.getInstance();

    public static final TaggedLogger log = TaggedLogger.getInstance();
    public static final String tag = log.getTag(LambadaObserverService.class);

    public static AppSettings config;

    public final IBinder binder = new ServiceBinder();

    /**
     * Shared under notificationLock, and read by start3 when it queues the start job.
     */
    public static Notification foregroundNotification = null;
    public static int foregroundServiceId = 0;

    /**
     * Holds the result of the last bindService call; it stays false until start3 is given a
     * connection.
     */
    public static Boolean bound = false;

    /**
     * Written by start3 and again by every onStartCommand from the intent extra; read by the
     * observer thread when it calls start2.
     */
    public static boolean featureEnabled;
    public static boolean isFeatureEnabled() {
        return featureEnabled;
    }

    public static void setForegroundNotification(Notification n, int serviceId) {
        synchronized (notificationLock) {
            foregroundNotification = n;
            foregroundServiceId = serviceId;
        }
    }

    /**
     * Although declared after setForegroundNotification, this static final is set during class
     * initialisation, before any static method can run.
     */
    public static final Object notificationLock = new Object();

    /**
     * On Android 8 (O) and later, the start goes through FgServiceStartWorker with the
     * notification, id and flag, and the flag is not put on the intent. Earlier versions pass the
     * flag as "lambada_feature_enabled" and call startService directly. When a connection is
     * given, the same intent is bound with BIND_ABOVE_CLIENT.
     */
    public static void start3(@NonNull final AppContext context, boolean isFeatureEnabled, ServiceConnection connection) {
        log.debug(tag, "start");
        LambadaObserverService.featureEnabled = isFeatureEnabled;
        config = AppSettings.getInstance();

        Intent intent = new Intent(context, LambadaObserverService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FgServiceStartWorker.enqueueServiceStart(context,LambadaObserverService.class,
                    ServiceStartWorker.class, foregroundNotification,foregroundServiceId, isFeatureEnabled);
        } else {
            intent.putExtra("lambada_feature_enabled", isFeatureEnabled);
            context.startService(intent);
        }

        if(connection != null) {
            bound = context.bindService(intent, connection, Context.BIND_ABOVE_CLIENT);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.debug(tag, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug(tag, "onCreate");
        AppInitializer.initialize(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.debug(tag, "onDestroy");
        ServiceTracker.getInstance().untrack(this);
        LambadaObserverLogic.getInstance(AppContext.requireInstance()).onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        log.debug(tag, "onStartCommand");

        boolean startServiceFailed = false;
        boolean continueObserverStart = true;

        // Defaults to true when the extra is absent.
        featureEnabled = intent.getBooleanExtra("lambada_feature_enabled", true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            synchronized (notificationLock) {
                // A notification set earlier through setForegroundNotification wins; the intent
                // extras fill in only when none was set, and the id falls back to 42 when its
                // extra is also missing.
                if(foregroundNotification == null) {
                    foregroundNotification = intent.getParcelableExtra("lambada_service_intent_notification");
                    foregroundServiceId = intent.getIntExtra("lambada_services_intent_service_id", 42);
                }

                try {
                    continueObserverStart = startForegroundNotification();
                } catch (Exception e) {
                    // Only on Android 12 (S) or later, and only for an exception that
                    // ForegroundExceptions recognises as a restriction, is the error reported and
                    // turned into the fallback; every other exception is rethrown.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ForegroundExceptions.isRestricted(e)) {
                            continueObserverStart = false;
                            startServiceFailed = true;
                            errorReporter.report(e);
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
            }
        }

        // A false from startForegroundNotification, meaning no notification, stops the service
        // without a fallback; only a restricted start queues LambadaObserverWorker.
        if(continueObserverStart) {
            ServiceTracker.getInstance().track(this);
            startObserverThread();
        } else {
            if (startServiceFailed) {
                FgServiceStartWorker.enqueueServiceFallbackWorker(AppContext.requireInstance(),
                        LambadaObserverWorker.class,LambadaObserverService.class, featureEnabled);
            }
            stopSelf();
        }

        // START_REDELIVER_INTENT makes the system restart the service with the same intent if its
        // process is killed, so the flag extra is read again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Reports and returns false when no notification is set, instead of calling startForeground
     * with null. On Android 14 (UPSIDE_DOWN_CAKE) and later, the three-argument startForeground
     * overload is used.
     */
    public final boolean startForegroundNotification() throws ForegroundServiceStartNotAllowedException {
        if(foregroundNotification == null) {
            errorReporter.report(new Exception(
                    LambadaObserverService.class.getSimpleName()
                            + ".startForegroundNotification called before setting a notification"
            ));

            return false;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(foregroundServiceId, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(foregroundServiceId, foregroundNotification);
        }

        return true;
    }

    /**
     * start2 runs on a new thread so its setup work stays off the calling thread; start2's own
     * locks make repeated onStartCommand calls return early.
     */
    public final void startObserverThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                LambadaObserverLogic.getInstance(AppContext.requireInstance())
                        .start2(LambadaObserverService.isFeatureEnabled());
            }
        };

        t.start();
    }

    /**
     * Ties the shared start-job base to this service and to LambadaObserverWorker as its worker
     * class.
     */
    public static class ServiceStartWorker extends FgServiceStartWorker {
        public ServiceStartWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Class<? extends CoroutineWorker> getWorkerClass() {
            return LambadaObserverWorker.class;
        }

        @Override
        public Class<? extends Service> getServiceClass() {
            return LambadaObserverService.class;
        }
    }
}
