/*
 * Registers the chat alert event as a named subtype with a polymorphic JSON adapter factory for
 * Events. The registry also supplies Events as the base class and "evrovio_event" as the label key
 * that the caller builds the factory with.
 */
package com.lantavia.evrovio.belbedex.bridge.moshi.adapter

import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class BelbeDexEventsToStringAdapterRegistry : PolymorphicJsonAdapterRegistry<Events>,
    OptionalMoshiAdapter {

    override val baseClass: Class<Events> = Events::class.java

    override val labelKey: String = "evrovio_event"

    override fun register(
        factory: PolymorphicJsonAdapterFactory<Events>
    ): PolymorphicJsonAdapterFactory<Events> {
        // The alert class is paired with its event name as label, and the factory is returned so
        // other registrations can be chained onto it.
        return factory
            .withSubtype(
                CHAT_PROTECTION.EVT_CHAT_ALERT::class.java,
                EvrovioEvents.BelbeDex.EVT_CHAT_ALERT_CHAT_PROTECTION.eventName
            )
    }

}
