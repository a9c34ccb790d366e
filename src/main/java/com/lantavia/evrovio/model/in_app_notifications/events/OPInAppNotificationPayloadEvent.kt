/*
 * In-app event carrying the payload of a notification the app posted, so the Dart side learns of
 * it as well.
 */
package com.lantavia.evrovio.model.in_app_notifications.events

import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.sdk.core.Events

data class OPInAppNotificationPayloadEvent(
    val payload: NotificationPayload
) : Events()
