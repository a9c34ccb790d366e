/*
 * The SDK's own event data flow: events it takes over, sent to Dart while a sink is set, stored otherwise.
 */
package com.lantavia.evrovio.bridge.sdkmodules.dataflow

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import io.flutter.plugin.common.EventChannel.EventSink

interface BelbeDexDataFlowManager {
    val isSupportedDataFlow: Boolean

    val isForegroundEventsDataFlow: Boolean

    fun needsRedirectToDedicatedDataFlow(event: Events): Boolean

    fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    )

    fun handleResumeWithStoredEventsData()

    fun onAppReadyToReceiveEvents()

    fun setForegroundEventsCommunicationParams(eventsEventSink: EventSink?)

    fun switchToBackgroundDataFlow()

    fun switchToEventsForegroundDataFlow()
}
