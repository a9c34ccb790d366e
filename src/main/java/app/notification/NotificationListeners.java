/*
 * Registers listeners with the app's notification listener service: service listeners hear
 * every notification, notification listeners the low-importance ones.
 */
package app.notification;

import com.lantavia.lambada.sensors.NotificationsSensor$NotificationService;

public final class NotificationListeners {

    public static void addServiceListener(SensorListener listener) {
        NotificationsSensor$NotificationService.getInstance().registerListener(listener);
    }

    public static void removeServiceListener(SensorListener listener) {
        NotificationsSensor$NotificationService.getInstance().unregisterListener(listener);
    }

    public static void addNotificationListener(NotificationListener listener) {
        NotificationsSensor$NotificationService.getInstance().registerLowImportanceListener(listener);
    }

    public static void removeNotificationListener(NotificationListener listener) {
        NotificationsSensor$NotificationService.getInstance().unregisterLowImportanceListener(listener);
    }
}
