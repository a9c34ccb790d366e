/*
 * One action button of a notification: its icon, its title and the intent it fires.
 */
package com.lantavia.evrovio.model.settings.common.notification

import android.app.PendingIntent

data class NotificationActionSettings(
    val iconRes: Int?,
    val title: String,
    val pendingIntent: PendingIntent?
)
