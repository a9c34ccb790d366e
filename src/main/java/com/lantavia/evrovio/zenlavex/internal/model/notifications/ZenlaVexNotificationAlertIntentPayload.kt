/*
 * Data of a scam alert notification or overlay opened from another app's notification: the alert,
 * narrowed to the URL the payload is about. Same field name as the event it comes from.
 */
package com.lantavia.evrovio.zenlavex.internal.model.notifications

import com.lantavia.zenlavex.sdk.commands.NotificationAlert

internal data class ZenlaVexNotificationAlertIntentPayload(
    val alert: NotificationAlert
)
