/*
 * Handles the SDK's events: which events are its own, how one is wrapped for the app, and processing.
 */
package com.lantavia.evrovio.bridge.sdkmodules.event_handler

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import eventhandler.EventHandler

interface BelbeDexEventHandler : EventHandler {
    fun isSupportedEvrovioSdkEvent(event: Events): Boolean

    fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel?
}
