/*
 * Carries a notification's id, title, message text and channel settings.
 */
package com.lantavia.evrovio.model.settings.common.notification

data class NotificationSettings(
    val id: Int,
    val title: String,
    val message: String,
    val channelSettings: NotificationChannelSettings,
)
