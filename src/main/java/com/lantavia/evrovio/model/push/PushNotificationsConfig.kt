/*
 * Which pushes the app takes, as Dart hands it to registerForPushNotifications: the destinations
 * (device and app) a push must target, the event types, notification types and subtypes accepted,
 * and the extra destinations to register for.
 */
package com.lantavia.evrovio.model.push

import com.lantavia.evrovio.sdk.internals.PushDestination

data class PushNotificationsConfig(
    val supportedPushDestinations: List<PushDestination>,
    val pushPayloadEventTypes: List<PushPayloadEventType>,
    val pushPayloadNotificationTypes: List<PushPayloadNotificationType>,
    val pushPayloadNotificationSubTypes: List<PushPayloadNotificationSubType>,
    val additionalPushDestinationsForRegistration: List<PushDestination>
)
