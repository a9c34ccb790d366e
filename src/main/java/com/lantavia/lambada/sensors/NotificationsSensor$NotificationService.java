/*
 * Receives notification callbacks from the system, turns each into a NotificationInfo, checks it
 * against the shared NotificationCache, and passes it to one of two static listener sets.
 * Notifications with the low-importance flag bit go to the NotificationListener set, and all
 * others go to the SensorListener set. The static connected flag is set by onListenerConnected and
 * cleared by onListenerDisconnected, and posted and removed callbacks are ignored while it is
 * false. Both listener sets are copy-on-write, so listeners can register or unregister while a
 * dispatch loop is iterating.
 */
package com.lantavia.lambada.sensors;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import logging.TaggedLogger;

import app.notification.NotificationInfo;
import app.notification.NotificationListener;
import app.notification.NotificationCache;
import app.notification.SensorListener;

import startup.AppInitializer;
import android.app.Notification;

public class NotificationsSensor$NotificationService extends NotificationListenerService {
    /**
     * Every constructor call overwrites this, so it holds the most recently built object, whether
     * the system or getInstance created it.
     */
    public static NotificationsSensor$NotificationService instance;
    public static final Object lock = new Object();
    public static final CopyOnWriteArraySet<SensorListener> listeners = new CopyOnWriteArraySet<>();
    public static final CopyOnWriteArraySet<NotificationListener> lowImportanceListeners = new CopyOnWriteArraySet<>();
    /**
     * Shared by all instances; it gates notification handling and decides whether registerListener
     * calls onConnected immediately.
     */
    public static boolean connected = false;
    public final TaggedLogger logger;
    public final String tag;
    public final NotificationCache filter;

    /**
     * Assigns instance under the same lock that getInstance uses, so getInstance never builds a
     * second object while the constructor is running.
     */
    public NotificationsSensor$NotificationService() {
        synchronized (lock) {
            instance = this;
            this.logger = TaggedLogger.getInstance();
            this.tag = this.logger.tagFor(this);
            this.filter = NotificationCache.getInstance();
        }
    }

    @NonNull
    public static NotificationsSensor$NotificationService getInstance() {
        synchronized (lock) {
            // Builds an instance only when none exists yet; the check and the creation happen
            // together under the lock.
            if (instance == null) {
                instance = new NotificationsSensor$NotificationService();
            }
        }
        return instance;
    }

    // Notifications carrying flag bit 0x200 go to the low-importance listeners.
    public final boolean isLowImportance(@NonNull NotificationInfo notificationInfo) {
        return (notificationInfo.getFlags() & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    /**
     * Unlike removal, posting leaves the cache alone, because onNotificationPosted has already
     * added the notification through filter.add.
     */
    public void notifyLowImportancePosted(NotificationInfo notificationInfo) {
        Iterator it = lowImportanceListeners.iterator();
        while (it.hasNext()) {
            ((NotificationListener) it.next()).onNotificationPosted(notificationInfo);
        }
    }

    public void notifyLowImportanceRemoved(NotificationInfo notificationInfo) {
        // Evicts the notification from the cache before telling listeners, so low-importance
        // removals leave no cache entry behind.
        this.filter.remove(notificationInfo);
        Iterator it = lowImportanceListeners.iterator();
        while (it.hasNext()) {
            ((NotificationListener) it.next()).onNotificationRemoved(notificationInfo);
        }
    }

    public void registerListener(SensorListener sensorListener) {
        // A listener registered after the connection has been made still gets one onConnected
        // call, made before it joins the set.
        if (connected) {
            sensorListener.onConnected();
        }
        listeners.add(sensorListener);
        this.logger.debug(this.tag, "registerListener() listeners size = " + listeners.size());
    }

    public void registerLowImportanceListener(NotificationListener notificationListener) {
        lowImportanceListeners.add(notificationListener);
        this.logger.debug(this.tag, "registerLowImportanceNotificationListener() listeners size = " + lowImportanceListeners.size());
    }

    public void unregisterListener(SensorListener sensorListener) {
        listeners.remove(sensorListener);
        this.logger.debug(this.tag, "unregisterListener() listeners size = " + listeners.size());
    }

    public void unregisterLowImportanceListener(NotificationListener notificationListener) {
        lowImportanceListeners.remove(notificationListener);
        this.logger.debug(this.tag, "unregisterLowImportanceNotificationListener() listeners size = " + lowImportanceListeners.size());
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        this.logger.debug(this.tag, "onListenerConnected() listeners size = " + listeners.size());
        // Initialization runs before connected is set and before any listener hears onConnected.
        AppInitializer.initialize(this);
        connected = true;
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((SensorListener) it.next()).onConnected();
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        this.logger.debug(this.tag, "onListenerDisconnected() listeners size = " + listeners.size());
        connected = false;
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((SensorListener) it.next()).onDisconnected();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        if (connected) {
            NotificationInfo fromStatusBarNotification = NotificationInfo.fromStatusBarNotification(statusBarNotification, 1);
            if (fromStatusBarNotification != null) {
                // When add returns true, handling stops, and neither listener set sees the
                // notification; low-importance notifications pass through this check too.
                if (this.filter.add(fromStatusBarNotification)) {
                    return;
                }
                // Low-importance notifications reach only the low-importance listeners and never
                // the SensorListeners.
                if (isLowImportance(fromStatusBarNotification)) {
                    notifyLowImportancePosted(fromStatusBarNotification);
                    return;
                }
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    SensorListener sensorListener = (SensorListener) it.next();
                    // A listener that is not initialized misses this notification, and nothing is
                    // queued for it later.
                    if (sensorListener.isInitialized()) {
                        sensorListener.onNotificationPosted(fromStatusBarNotification);
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        if (connected) {
            NotificationInfo fromStatusBarNotification = NotificationInfo.fromStatusBarNotification(statusBarNotification, 0);
            if (fromStatusBarNotification != null) {
                // The low-importance path removes the entry from the cache inside
                // notifyLowImportanceRemoved, so both branches evict it.
                if (isLowImportance(fromStatusBarNotification)) {
                    notifyLowImportanceRemoved(fromStatusBarNotification);
                    return;
                }
                this.filter.remove(fromStatusBarNotification);
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    SensorListener sensorListener = (SensorListener) it.next();
                    if (sensorListener.isInitialized()) {
                        sensorListener.onNotificationRemoved(fromStatusBarNotification);
                    }
                }
            }
        }
    }
}
