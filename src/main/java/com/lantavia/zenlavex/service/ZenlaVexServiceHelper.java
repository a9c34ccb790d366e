/*
 * Static entry point for starting, binding and querying the scam-alert observer service. One
 * shared ServiceConnection stores the bound service object while it is connected. One setter
 * pushes the same notification and id to both the service and the fallback worker, so either path
 * can enter the foreground.
 */
package com.lantavia.zenlavex.service;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;

import app.AppContext;

import java.util.concurrent.locks.ReentrantLock;

import logging.TaggedLogger;

import startup.AppInitializer;

public class ZenlaVexServiceHelper {
    public static final TaggedLogger logger = TaggedLogger.getInstance();
    public static final String TAG = logger.getTag(ZenlaVexServiceHelper.class);
    public static final ReentrantLock lock = new ReentrantLock();

    public static ZenlaVexObserverService service = null;

    /**
     * Shared by every caller, so the service field always reflects the most recent connect or
     * disconnect callback.
     */
    public static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            logger.debug(TAG, "onServiceConnected");
            service = ((ZenlaVexObserverService.LocalBinder) binder).getService();
            AppInitializer.initialize(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.debug(TAG, "onServiceDisconnected " + name);
            service = null;
        }
    };

    @NonNull
    public static ServiceConnection getConnection() {
        return connection;
    }

    /**
     * Reports whether the observer logic is started rather than whether a binding exists. With a
     * null context it does not create the singleton, and it returns false if none exists yet.
     */
    public static boolean isBound(AppContext appContext) {
        if (appContext == null) {
            return ZenlaVexObserverLogic.isRunning();
        }
        return ZenlaVexObserverLogic.getInstance(appContext).isStarted();
    }

    /**
     * True only between the connection's connect and disconnect callbacks.
     */
    public static boolean isServiceRunning() {
        return service != null;
    }

    public static void triggerSensorUpdates(@NonNull AppContext appContext) {
        ZenlaVexObserverLogic.getInstance(appContext).startSensorUpdates();
    }

    /**
     * Should run before starting the service; otherwise startForegroundNotification finds no
     * notification and the service stops.
     */
    public static void setNotificationForServices(Notification n, int id) {
        ZenlaVexObserverService.setNotification(n, id);
        ZenlaVexObserverWorker.setForegroundNotification(n, id);
    }

    /**
     * The lock keeps concurrent callers from starting and binding at the same time; each call
     * still issues its own start and bind with the same connection.
     */
    @NonNull
    public static ServiceConnection bindService(@NonNull AppContext appContext) {
        lock.lock();
        try {
            logger.debug(TAG, "start");
            startServiceWithConnection(appContext);
        } finally {
            lock.unlock();
        }
        return connection;
    }

    public static void startServiceWithConnection(@NonNull AppContext appContext) {
        ZenlaVexObserverService.start(appContext, connection);
    }
}
