/*
 * Extends a polymorphic Moshi factory for Events with one subtype: the periodic-check-completed
 * account privacy event. When serialized, that event is tagged with its event name under the
 * "evrovio_event" key. The interfaces only fix the base class, the label key and this register step.
 */
package com.lantavia.evrovio.accountprivacy.bridge.moshi.adapter

import com.lantavia.accountprivacy.sdk.commands.ACCOUNT_PRIVACY
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class AccountPrivacyEventsToStringAdapterRegistry :
    PolymorphicJsonAdapterRegistry<Events>,
    OptionalMoshiAdapter {
    override val baseClass: Class<Events> = Events::class.java
    override val labelKey: String = "evrovio_event"

    /**
     * withSubtype returns a new factory rather than changing the one passed in. Callers must keep
     * the returned value, or the subtype is lost.
     */
    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> {
        return factory.withSubtype(
            ACCOUNT_PRIVACY.EVT_ON_PERIODIC_CHECK_COMPLETED::class.java,
            EvrovioEvents.AccountPrivacy.EVT_ON_PERIODIC_CHECK_COMPLETED.eventName
        )
    }
}
