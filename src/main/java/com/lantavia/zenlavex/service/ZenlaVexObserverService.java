/*
 * Hosts the observer logic inside an Android service that can be both started and bound. On
 * Android O and later, start goes through a foreground-start worker using a shared static
 * notification and id. onStartCommand tries to enter the foreground and then starts the logic on a
 * new thread. If the platform blocks a foreground start, it enqueues the observer worker as a
 * fallback and stops itself. onDestroy unregisters the service and shuts the logic down.
 */
package com.lantavia.zenlavex.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import app.AppContext;

import com.lantavia.lambada.shared.service.FgServiceStartWorker;

import reporting.ErrorReporter2;

import logging.TaggedLogger;

import compat.ForegroundStartChecks;

import startup.AppInitializer;

import registry.ServiceRegistry;

public class ZenlaVexObserverService extends Service {
    public static final TaggedLogger logger = TaggedLogger.getInstance();
    public static final String TAG = logger.getTag(ZenlaVexObserverService.class);
    /**
     * Guards the static notification and serviceId, which are written by setNotification and read
     * or filled in by onStartCommand.
     */
    public static final Object lock = new Object();

    private static final String LAMBADA_SERVICE_INTENT_NOTIFICATION = "lambada_service_intent_notification";
    private static final String LAMBADA_SERVICE_INTENT_ID = "lambada_services_intent_service_id";

    public static Notification notification = null;
    public static int serviceId = 0;
    public static Boolean bound = false;

    public final ErrorReporter2 log;
    public final IBinder binder;

    public ZenlaVexObserverService() {
        this.binder = new LocalBinder();
        this.log = ErrorReporter2.getInstance();
    }

    public static void setNotification(Notification n, int id) {
        synchronized (lock) {
            notification = n;
            serviceId = id;
        }
    }

    /**
     * From Android O the start is handed to a worker together with the current static notification
     * and id; older versions start the service directly. Binding happens only when a connection is
     * given, and its result is kept in bound.
     */
    public static void start(@NonNull AppContext appContext, ServiceConnection conn) {

        Intent serviceIntent = new Intent(appContext, ZenlaVexObserverService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FgServiceStartWorker.enqueueServiceStart(appContext, ZenlaVexObserverService.class, ZenlaVexObserverService.ServiceStartWorker.class,
                    notification, serviceId, false);
        } else {
            appContext.startService(serviceIntent);
        }

        if (conn != null) {
            bound = appContext.bindService(serviceIntent, conn, BIND_ABOVE_CLIENT);
        }
    }

    /**
     * Returns false and reports an error if no notification has been set. From API 34 the
     * special-use foreground type is passed; older versions use the call without a type.
     */
    public final boolean startForegroundNotification() throws ForegroundServiceStartNotAllowedException {
        if (notification == null) {
            log.report(new Exception(ZenlaVexObserverService.class.getSimpleName() + ".startForegroundNotification called before setting a notification"));
            return false;
        } else {
            int type = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
                startForeground(serviceId, notification, type);
            } else {
                startForeground(serviceId, notification);
            }
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppInitializer.initialize(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.initialize(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        boolean isForegroundReady = true;
        boolean isForegroundRestricted = false;

        // Before Android O, this block is skipped and isForegroundReady stays true, so the logic
        // starts without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            synchronized (lock) {
                // The intent extras are used only when no notification was set in this process;
                // the id then defaults to 42 if the extra is missing.
                if (notification == null) {
                    notification = intent.getParcelableExtra(LAMBADA_SERVICE_INTENT_NOTIFICATION);
                    serviceId = intent.getIntExtra(LAMBADA_SERVICE_INTENT_ID, 42);
                }

                try {
                    isForegroundReady = startForegroundNotification();
                } catch (Exception e) {
                    // Only a foreground-start restriction on Android S or later is absorbed. Any
                    // other exception is rethrown and ends the command.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ForegroundStartChecks.isForegroundStartRestricted(e)) {
                        log.report(e);
                        isForegroundRestricted = true;
                        isForegroundReady = false;
                    } else {
                        throw e;
                    }
                }
            }
        }

        if (isForegroundReady) {
            ServiceRegistry.getInstance().register(this);
            startObserverThread();
        } else {
            // A restricted start falls back to running the observer worker. If the notification
            // was simply missing, the service stops without any fallback.
            if (isForegroundRestricted) {
                FgServiceStartWorker.enqueueServiceFallbackWorker(AppContext.requireInstance(), ZenlaVexObserverWorker.class, ZenlaVexObserverService.class, false);
            }
            stopSelf();
        }

        // Asks the system to recreate the service and redeliver the last intent if the process is
        // killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Unregisters the service, then makes sure the app is initialized before requireInstance,
        // and stops the shared logic.
        super.onDestroy();

        ServiceRegistry.getInstance().unregister(this);

        AppInitializer.initialize(this);
        ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).shutdown();
    }

    /**
     * start takes locks and does the full setup, so it runs off the thread that called
     * onStartCommand.
     */
    public final void startObserverThread() {
        new Thread() {
            @Override
            public void run() {
                ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).start();
            }
        }.start();
    }

    /**
     * Works only for in-process binding: clients cast the binder and get the service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public ZenlaVexObserverService getService() {
            return ZenlaVexObserverService.this;
        }
    }

    /**
     * Tells the shared foreground-start worker which fallback worker and which service class to
     * use.
     */
    public static class ServiceStartWorker extends FgServiceStartWorker {
        public ServiceStartWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Class<? extends CoroutineWorker> getWorkerClass() {
            return ZenlaVexObserverWorker.class;
        }

        @Override
        public Class<? extends Service> getServiceClass() {
            return ZenlaVexObserverService.class;
        }
    }
}
