/*
 * Registers the concrete Events subtypes with a polymorphic factory so one JSON payload can be
 * turned into the right event class. The factory passed in is extended with one subtype per event
 * and returned, so callers must use the returned factory. Each label is taken from the matching
 * EvrovioEvents name. Renaming an event there changes the label that JSON must carry under
 * evrovio_event.
 */
package com.lantavia.evrovio.moshi.adapter

import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.model.OPAppThreatRemovalEvent
import com.lantavia.evrovio.model.OPEventSubscriptionChanged
import com.lantavia.evrovio.model.in_app_notifications.events.OPInAppNotificationPayloadEvent
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.sdk.cloudcomm.ACCOUNT
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class EventsToStringAdapterRegistry : PolymorphicJsonAdapterRegistry<Events>, OptionalMoshiAdapter {
    /**
     * Root type that every registered subtype extends.
     */
    override val baseClass: Class<Events> = Events::class.java

    /**
     * Key in each event's JSON whose string value selects which registered subtype to build.
     */
    override val labelKey: String = "evrovio_event"

    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> {
        // Each withSubtype pairs an event class with the name of its EvrovioEvents entry, and the
        // whole chain's result is what gets returned.
        return factory
            .withSubtype(OPEventSubscriptionChanged::class.java, EvrovioEvents.Account.EVT_SUBSCRIPTION_CHANGED.eventName)
            .withSubtype(OPAppThreatRemovalEvent::class.java, EvrovioEvents.SharedAppEvents.APP_EVT_THREAT_REMOVAL.eventName)
            .withSubtype(EvrovioPushNotification::class.java, EvrovioEvents.PushNotification.EVT_PUSH_NOTIFICATION.eventName)
            .withSubtype(ACCOUNT.EVT_WRONG_CREDENTIALS::class.java, EvrovioEvents.Account.EVT_WRONG_CREDENTIALS.eventName)
            .withSubtype(OPInAppNotificationPayloadEvent::class.java, EvrovioEvents.InAppNotifications.APP_EVT_IN_APP_NOTIFICATION_PAYLOAD.eventName)
    }
}
