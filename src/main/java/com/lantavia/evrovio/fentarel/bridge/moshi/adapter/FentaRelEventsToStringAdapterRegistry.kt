/*
 * Registers the web protection events as subtypes of Events in a Moshi polymorphic adapter
 * factory. JSON whose "evrovio_event" label equals an event name decodes to that event, and the
 * event encodes with the same label.
 */
package com.lantavia.evrovio.fentarel.bridge.moshi.adapter

import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class FentaRelEventsToStringAdapterRegistry :
    PolymorphicJsonAdapterRegistry<Events>,
    OptionalMoshiAdapter {
    override val labelKey = "evrovio_event"
    override val baseClass = Events::class.java

    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> {
        return factory
            // ----- EVENTS -----
            .withSubtype(
                WEB_PROTECTION.EVT_DOMAIN_BLOCKED::class.java,
                EvrovioEvents.FentaRel.EVT_DOMAIN_BLOCKED.eventName
            )
            .withSubtype(
                WEB_PROTECTION.EVT_ON_STATUS_CHANGE::class.java,
                EvrovioEvents.FentaRel.EVT_ON_STATUS_CHANGE.eventName
            )
    }
}
