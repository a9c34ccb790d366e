/*
 * Registers the app unlock event with a polymorphic Moshi adapter over Events, so that an
 * APP_LOCK.EVT_APP_UNLOCK value is tagged under the evrovio_event label.
 */
package com.lantavia.evrovio.applock.bridge.moshi.adapter

import com.lantavia.applock.sdk.commands.APP_LOCK
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class AppLockEventsToStringAdapterRegistry : PolymorphicJsonAdapterRegistry<Events>, OptionalMoshiAdapter {
    override val baseClass: Class<Events>
        get() = Events::class.java

    override val labelKey: String
        get() = "evrovio_event"

    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> {
        return factory.withSubtype(APP_LOCK.EVT_APP_UNLOCK::class.java, EvrovioEvents.AppLock.EVT_APP_UNLOCK.eventName)
    }
}
