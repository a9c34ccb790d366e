/*
 * A notification channel as the app describes it: its id, title, subtitle and whether it is
 * switched on. The system channel takes the title as its name and the subtitle as its description.
 */
package com.lantavia.evrovio.model.settings.common.notification

data class NotificationChannelSettings(
    val id: String,
    val title: String,
    val subtitle: String,
    val enabled: Boolean
) {
    val name: String
        get() = title

    val description: String
        get() = subtitle

    val shouldShowBadge: Boolean
        get() = enabled
}
