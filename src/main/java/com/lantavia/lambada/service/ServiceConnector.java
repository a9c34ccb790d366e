/*
 * Static entry point that starts the observer service and keeps the service object delivered by
 * its binding. startObserver starts and binds through LambadaObserverService.start3 with one
 * shared ServiceConnection, whose callbacks set observerService on connect and clear it on
 * disconnect. The other helpers forward to the LambadaObserverLogic singleton or push a
 * notification to both the service and the fallback worker.
 */
package com.lantavia.lambada.service;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;

import app.AppContext;

import logging.TaggedLogger;

import startup.AppInitializer;

import java.util.concurrent.locks.ReentrantLock;

public class ServiceConnector {

    public static final TaggedLogger log = TaggedLogger.getInstance();
    public static final String tag = log.getTag(ServiceConnector.class);

    public static LambadaObserverService observerService;
    public static final ServiceConnection serviceConnection;

    public static String getTag() {
        return tag;
    }

    public static TaggedLogger getLog() {
        return log;
    }

    public static LambadaObserverService getObserverService() {
        return observerService;
    }

    public static void setObserverService(LambadaObserverService observerService) {
        ServiceConnector.observerService = observerService;
    }

    @NonNull
    public static ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    static {
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                getLog().debug(getTag(),"onServiceConnected");

                // The cast holds only for the ServiceBinder returned by
                // LambadaObserverService.onBind in the same process; any other binder type throws
                // ClassCastException here.
                LambadaObserverService.ServiceBinder b = (LambadaObserverService.ServiceBinder) service;
                ServiceConnector.setObserverService(b.getService());

                if (ServiceConnector.getObserverService() != null) {
                    AppInitializer.initialize(ServiceConnector.getObserverService());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                getLog().debug(getTag(),"onServiceDisconnected " + name);
                ServiceConnector.setObserverService(null);
            }
        };
    }

    public static final ReentrantLock lock = new ReentrantLock();

    /**
     * With a null context this uses isActive, which never creates the singleton; with a context,
     * getInstance may create it.
     */
    public static boolean isRunning(AppContext context) {
        if(context == null) {
            return LambadaObserverLogic.isActive();
        } else {
            return LambadaObserverLogic.getInstance(context).isRunning();
        }
    }

    /**
     * True only between onServiceConnected and onServiceDisconnected.
     */
    public static boolean isServiceBound() {
        return observerService != null;
    }

    public static void runWorkers(@NonNull final AppContext appContext) {
        LambadaObserverLogic.getInstance(appContext).runWorkersAsync();
    }

    /**
     * Both copies are set because either the service or the fallback worker may be the one that
     * ends up running in the foreground.
     */
    public static void setNotification(Notification n, int serviceId) {
        LambadaObserverWorker.setForegroundNotification(n, serviceId);
        LambadaObserverService.setForegroundNotification(n, serviceId);
    }

    public static void startService(@NonNull AppContext context, boolean isFeatureEnabled) {
        LambadaObserverService.start3(context, isFeatureEnabled, serviceConnection);
    }

    @NonNull
    public static ServiceConnection startObserver(@NonNull final AppContext context, boolean isFeatureEnabled) {

        lock.lock();
        try {
            log.debug(tag, "start");

            startService(context, isFeatureEnabled);
            return serviceConnection;
        } finally {
            lock.unlock();
        }
    }
}
