/*
 * Moves a service into the foreground, passing the foreground service type where the platform
 * takes one (Android Q and later).
 */
package app.multiwindow

import android.app.Notification
import android.app.Service
import android.os.Build

object ForegroundServiceHelper {
    fun startForeground(service: Service, notificationId: Int, notification: Notification, foregroundServiceType: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(notificationId, notification, foregroundServiceType)
        } else {
            service.startForeground(notificationId, notification)
        }
    }
}
