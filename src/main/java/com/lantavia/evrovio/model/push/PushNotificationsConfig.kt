/*
 * Which pushes the app takes (set from Dart by setPushNotificationsConfig): the destinations
 * (device id and app id pairs) a push must target, the event kinds, notification kinds and
 * sub-kinds it may carry, and the extra destinations to register for at the cloud.
 */
package com.lantavia.evrovio.model.push

import com.lantavia.evrovio.sdk.internals.PushDestination

data class PushNotificationsConfig(
    val supportedPushDestinations: List<PushDestination>,
    val additionalPushDestinationsForRegistration: List<PushDestination>,
    val pushPayloadEventTypes: List<PushPayloadEventType>,
    val pushPayloadNotificationTypes: List<PushPayloadNotificationType>,
    val pushPayloadNotificationSubTypes: List<PushPayloadNotificationSubType>
)
