/*
 * What a notification's tap intent (and the in-app emitter) carries: the notification id, the
 * time it was made as epoch milliseconds in a string, the linked in-app notification id if any,
 * and a feature's own payload as a JSON string.
 */
package com.lantavia.evrovio.model.notifications

data class NotificationPayload(
    val id: Int,
    val timestamp: String,
    val inAppNotificationId: String? = null,
    val data: String? = null
)
