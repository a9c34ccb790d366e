/*
 * Posts the autofill save notifications on their own channel, named after the configured app name
 * (or the fallback name). A tap runs the given action, when there is one, and dismisses the
 * notification.
 */
package app.autofill.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import auth.AuthConfig
import loki.plugin.ResourceIds
import loki.plugin.StringIds

class AutofillNotifier(private val configManager: AuthConfig) : NotificationDisplayer {

    override fun displayNotification(
        context: Context,
        uniqueId: Int,
        title: String,
        message: String,
        action: PendingIntent?,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channelName = configManager.appName ?: context.getString(StringIds.FALLBACK_APP_NAME)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(ResourceIds.defaultAppIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setContentIntent(action)
            .setAutoCancel(true)
            .build()
        manager.notify(uniqueId, notification)
    }

    private companion object {
        const val CHANNEL_ID = "autofill_save"
    }
}
