/*
 * Hears the low-importance notifications (flag 0x200) that the notification listener service
 * keeps away from the SensorListeners. The "2" callbacks do nothing unless a listener wants them.
 */
package app.notification;

public interface NotificationListener {
    void onNotificationPosted(NotificationInfo info);

    void onNotificationRemoved(NotificationInfo info);

    default void onNotificationPosted2(NotificationInfo info) {
    }

    default void onNotificationRemoved2(NotificationInfo info) {
    }
}
