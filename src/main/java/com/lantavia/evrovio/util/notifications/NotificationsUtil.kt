/*
 * Builds notifications and their pending intents without posting them: callers get a Notification
 * back and must hand it to the system themselves. Each builder first makes sure its channel
 * exists, because on Android 8.0 and later a notification on an unregistered channel is not shown.
 * The launch pending intent opens the app's launcher activity with an optional payload extra. The
 * dismiss pending intent sends swipe-away events to NotificationDismissReceiver with the
 * notification id.
 */
package com.lantavia.evrovio.util.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf

import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.lantavia.evrovio.datasource.services.receivers.NotificationDismissReceiver
import com.lantavia.evrovio.model.settings.common.notification.NotificationActionSettings
import com.lantavia.evrovio.model.settings.common.notification.NotificationChannelSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Null arguments fall back to service category, high priority and auto-cancel true.
 * channelImportance only takes effect when the channel is first created. Always returns a built
 * notification.
 */
fun createNotification (
    context: Context,
    notificationTitle: String,
    notificationMessage: String?,
    channelSettings: NotificationChannelSettings,
    pendingIntent: PendingIntent? = null,
    deletePendingIntent: PendingIntent? = null,
    channelImportance: Int? = null,
    notificationIconResourceId: Int = NotificationsConstants.defaultNotificationResourceId,
    notificationPriority: Int? = null,
    notificationAutoCancel: Boolean? = null,
    notificationCategory: String? = null,
    notificationActions: List<NotificationActionSettings>? = null,
    visibility: Int? = null,
    defaults: Int? = null
): Notification? {
    // create the notification channel
    createNotificationChannel(
        context = context,
        channelSettings = channelSettings,
        channelImportance = channelImportance
    )

    // create the notification
    val builder = NotificationCompat.Builder(context, channelSettings.id)
        .setContentTitle(notificationTitle)
        .setContentText(notificationMessage)
        .setCategory(notificationCategory ?: NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(notificationIconResourceId)
        .setPriority(notificationPriority ?: NotificationCompat.PRIORITY_HIGH)
        .setChannelId(channelSettings.id)
        .setContentIntent(pendingIntent)
        .setDeleteIntent(deletePendingIntent)
        .setAutoCancel(notificationAutoCancel ?: true)
    visibility?.let { builder.setVisibility(it) }
    defaults?.let { builder.setDefaults(it) }

    // The expandable big-text style is set only for a non-empty message, so long text can be read
    // in full.
    if (notificationMessage.isNotNullOrEmpty()) {
        val bigTextStyle = NotificationCompat.BigTextStyle().bigText(notificationMessage)
        builder.setStyle(bigTextStyle)
    }

    // A null icon is passed as resource 0; actions appear in list order.
    notificationActions?.forEach { action ->
        builder.addAction(action.iconRes ?: 0, action.title, action.pendingIntent)
    }

    return builder.build()
}

fun createNotificationChannel(
    context: Context,
    channelSettings: NotificationChannelSettings,
    channelImportance: Int? = null
) {
    // NotificationChannel exists only from API 26; on older versions this does nothing, and the
    // builder's priority governs behaviour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // create the notification channel
        DebugLogger.d(PLUGIN_TAG, "createNotificationChannel ${channelSettings.name}")

        // Creating a channel whose id already exists is allowed. The system keeps the importance
        // set at first creation and updates only the name and description, so calling this on
        // every build is fine.
        val channel = NotificationChannel(
            /* id = */ channelSettings.id,
            /* name = */ channelSettings.name,
            /* importance = */ channelImportance ?: NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = channelSettings.description
            setShowBadge(channelSettings.shouldShowBadge)
        }

        // register channel with the system
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }
}

/**
 * The channel is created only when isCreateFlow is true, so the first call for a channel must pass
 * it; later update calls skip that step.
 */
fun createOrUpdateProgressNotification(
    isCreateFlow: Boolean = false,
    isCompletedFlow: Boolean = false,
    context: Context,
    notificationTitle: String,
    notificationMessage: String,
    maxProgress: Int = 100,
    progress: Int = 0,
    indeterminateProgress: Boolean = false,
    notificationIconResourceId: Int = NotificationsConstants.defaultNotificationResourceId,
    channelSettings: NotificationChannelSettings,
    pendingIntent: PendingIntent? = null,
): Notification? {
    // create the notification channel
    if (isCreateFlow) {
        createNotificationChannel(
            context = context,
            channelSettings = channelSettings
        )
    }

    // create/update the progress notification
    val builder = NotificationCompat.Builder(context, channelSettings.id)
        .setContentTitle(notificationTitle)
        .setContentText(notificationMessage)
        .setProgress(
            maxProgress,
            progress,
            indeterminateProgress
        )
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setSmallIcon(notificationIconResourceId)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setChannelId(channelSettings.id)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setOngoing(false)
        .setProgress(
            if (isCompletedFlow) 0 else maxProgress,
            if (isCompletedFlow) 0 else progress,
            !isCompletedFlow && indeterminateProgress
        )

    // The second setProgress call above replaces the first. While the task runs, the bar shows
    // progress out of maxProgress, or is indeterminate when asked; once completed, a 0/0 value
    // removes the bar, and this expanded text
    // remains as the final message.
    if (isCompletedFlow && notificationMessage.isNotEmpty()) {
        val bigTextStyle = NotificationCompat.BigTextStyle().bigText(notificationMessage)
        builder.setStyle(bigTextStyle)
    }

    return builder.build()
}

/**
 * FLAG_UPDATE_CURRENT makes a later intent with the same requestCode replace the earlier one's
 * extras, so callers need distinct request codes to keep one dismiss intent per notification id.
 */
fun createDismissNotificationPendingIntent(
    context: Context,
    notificationId: Int,
    requestCode: Int
): PendingIntent? {
    val dismissIntent = Intent(context, NotificationDismissReceiver::class.java).apply {
        action = "DISMISSED_NOTIFICATION_INTENT_ACTION"
        putExtra("dismissed_notification_id", notificationId)
    }
    return PendingIntent.getBroadcast(
        context,
        requestCode,
        dismissIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}

fun createNotificationPendingIntent(
    context: Context,
    requestCode: Int,
    notificationPayloadJson: String? = null
): PendingIntent? {
    // Null when the package has no launcher activity, which the branch below handles by returning
    // null.
    val notificationIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    notificationIntent?.apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        notificationPayloadJson?.let {
            // Blank payloads are dropped, so the extra exists only for real text.
            if (notificationPayloadJson.isNotBlank()) {
                putExtras(
                    bundleOf(
                        "payload" to notificationPayloadJson
                    )
                )
            }
        }
    }

    if (notificationIntent == null) {
        DebugLogger.d(PLUGIN_TAG, "createNotificationPendingIntent failed - intent is null")
        return null
    } else {
        // FLAG_IMMUTABLE stops the receiving side from changing the intent; the same requestCode
        // rules as the dismiss intent apply.
        return PendingIntent.getActivity(
            context,
            requestCode,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
