/*
 * Registers the anti-theft alarm event as a subtype of Events in a Moshi polymorphic adapter
 * factory. JSON whose "evrovio_event" label equals the alarm event name decodes to
 * EVT_ALARM_RECEIVED, and that event encodes with the same label.
 */
package com.lantavia.evrovio.antitheft.bridge.moshi.adapter

import com.lantavia.antitheft.sdk.commands.ANTITHEFT
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class AntiTheftEventsToStringAdapterRegistry :
    PolymorphicJsonAdapterRegistry<Events>,
    OptionalMoshiAdapter {
    /**
     * This is the JSON field that carries the subtype label, and producers must write the same
     * key.
     */
    override val labelKey = "evrovio_event"
    override val baseClass = Events::class.java

    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> {
        // withSubtype returns a new factory, so callers must use the returned value rather than
        // the argument.
        return factory
            // ----- EVENTS -----
            .withSubtype(
                ANTITHEFT.EVT_ALARM_RECEIVED::class.java,
                EvrovioEvents.AntiTheft.EVT_ALARM_RECEIVED.eventName
            )
    }
}
