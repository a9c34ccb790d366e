/*
 * The event kinds an EVENT-topic push may carry, matched exactly by name, with NOT_SUPPORTED for
 * anything else.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadEventType(val type: String) {
    NEW_DEVICE("NEW_DEVICE"),
    NCC_NEED_MORE_TIME_EVENT("NCC_NEED_MORE_TIME_EVENT"),
    NCC_DEVICE_STALE("NCC_DEVICE_STALE"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(eventType: String?): PushPayloadEventType =
            entries.find { it.type == eventType } ?: NOT_SUPPORTED
    }
}
