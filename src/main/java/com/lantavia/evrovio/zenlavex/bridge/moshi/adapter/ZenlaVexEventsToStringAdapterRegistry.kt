/*
 * Registers the scam alert events as subtypes of Events in a Moshi polymorphic adapter factory.
 * JSON whose "evrovio_event" label equals an event name decodes to that event, and the event
 * encodes with the same label.
 */
package com.lantavia.evrovio.zenlavex.bridge.moshi.adapter

import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class ZenlaVexEventsToStringAdapterRegistry :
    PolymorphicJsonAdapterRegistry<Events>,
    OptionalMoshiAdapter {
    override val labelKey = "evrovio_event"
    override val baseClass = Events::class.java

    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> {
        // withSubtype returns a new factory, so the returned value is the one to use.
        return factory
            .withSubtype(SCAM_ALERT.EVT_ON_SMS_ALERT::class.java, EvrovioEvents.ZenlaVex.EVT_ON_SMS_ALERT.eventName)
            .withSubtype(
                SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT::class.java,
                EvrovioEvents.ZenlaVex.EVT_ON_NOTIFICATION_ALERT.eventName
            )
    }
}
