/*
 * An SDK event as it travels to the Dart side: the event, the time it was received, and whether
 * it was already handled natively.
 */
package com.lantavia.evrovio.model.events

import com.lantavia.evrovio.sdk.core.Events

data class EventContainerModel(
    val isHandled: Boolean = false,
    val timestamp: Long,
    val event: Events
)
