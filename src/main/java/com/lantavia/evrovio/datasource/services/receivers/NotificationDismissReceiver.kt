/*
 * Reacts to a broadcast reporting that a notification was dismissed by reading the notification id
 * from the extras. For one specific id it notifies the injected AdvancedProtectionTrackingHelper.
 * Other ids and other actions only produce a debug log.
 */
package com.lantavia.evrovio.datasource.services.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tracking.AdvancedProtectionTrackingHelper

class NotificationDismissReceiver : BroadcastReceiver(), KoinComponent {
    companion object {
    }

    /**
     * Injected lazily by Koin, so it is resolved only when the matching id is handled.
     */
    private val dismissHandler: AdvancedProtectionTrackingHelper by inject()

    private fun handleDismissedNotification(notificationId: Int) {
        // Only id 53 triggers the tracking call; any other id falls through the when with no
        // effect.
        when (notificationId) {
           53 -> {
               dismissHandler.onNotificationDismissed()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        DebugLogger.d(PLUGIN_TAG, "NotificationDismissReceiver received intent with action ${intent.action} and extras ${intent.extras}")
        if (intent.action == "DISMISSED_NOTIFICATION_INTENT_ACTION") {
            // -1 is the default when the extra is missing, so that value means there is no id and
            // it is skipped.
            val notificationId = intent.getIntExtra("dismissed_notification_id", -1)
            if (notificationId != -1) {
                DebugLogger.d(PLUGIN_TAG, "NotificationDismissReceiver will attempt to handle notification dismissed for id $notificationId")
                handleDismissedNotification(notificationId)
            }
        }
    }
}
