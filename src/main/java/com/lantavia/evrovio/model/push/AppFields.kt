/*
 * The app_fields object of a push: its topic, the event name (for event pushes), the notification
 * type and subtype (for notification pushes) and the device and app it targets.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class AppFields(
    val topic: String? = null,
    val event: String? = null,
    @Json(name = "notification_params")
    val notificationParams: PushNotificationParams? = null,
    @Json(name = "connect_target")
    val connectTarget: PushConnectTarget
)

data class PushNotificationParams(
    @Json(name = "notification_type")
    val notificationType: String? = null,
    @Json(name = "notification_subtype")
    val notificationSubtype: String? = null
)

data class PushConnectTarget(
    @Json(name = "device_id")
    val deviceId: String? = null,
    @Json(name = "app_id")
    val appId: String? = null
)
