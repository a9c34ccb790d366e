/*
 * Callback contract for handling a scheduled notification's Bundle payload, which may be null.
 */
package notifications3

import android.os.Bundle

interface ScheduledNotificationHandler {
    fun handleScheduledNotification(scheduledNotificationPayload: Bundle?)
}
