/*
 * Callback contract for handling a push notification's Bundle payload, which may be null.
 */
package notifications3

import android.os.Bundle

interface PushNotificationHandler {
    fun handlePushNotification(pushNotificationPayload: Bundle?)
}
