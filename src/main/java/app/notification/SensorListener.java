/*
 * Hears the notification listener service: its connection and the notifications posted and
 * removed while the listener reports itself initialized.
 */
package app.notification;

public interface SensorListener {
    void onConnected();

    void onDisconnected();

    void onNotificationPosted(NotificationInfo info);

    void onNotificationRemoved(NotificationInfo info);

    boolean isInitialized();
}
