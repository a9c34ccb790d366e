/*
 * Registers the app anomaly alert event with a polymorphic Moshi adapter over Events, so that an
 * APP_ANOMALY.EVT_ALERT value is tagged under the evrovio_event label.
 */
package com.lantavia.evrovio.appanomaly.bridge.moshi.adapter

import com.lantavia.appanomaly.sdk.commands.APP_ANOMALY
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class AppAnomalyEventsToStringAdapterRegistry : PolymorphicJsonAdapterRegistry<Events>, OptionalMoshiAdapter
{
	override val baseClass: Class<Events>
		get() = Events::class.java

	override val labelKey: String
		get() = "evrovio_event"

	override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events>
	{
		// The label written and matched for EVT_ALERT is the eventName of the EvrovioEvents alert
		// entry, so both sides must use that name.
		return factory.withSubtype(APP_ANOMALY.EVT_ALERT::class.java, EvrovioEvents.AppAnomaly.EVT_ON_APP_ANOMALY_ALERT.eventName)
	}

}
