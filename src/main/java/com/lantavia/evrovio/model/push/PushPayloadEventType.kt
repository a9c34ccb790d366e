/*
 * Maps a push event name (app_fields.event) to an enum entry, falling back to NOT_SUPPORTED when
 * the input is null or matches nothing.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadEventType(val type: String) {
    NEW_DEVICE("new_device"),
    NCC_NEED_MORE_TIME_EVENT("ncc_need_more_time"),
    NCC_DEVICE_STALE("ncc_device_stale"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {

        fun fromString(eventType: String?): PushPayloadEventType {
            return eventType?.let {
                entries.find { it.type == eventType } ?: NOT_SUPPORTED
            } ?: NOT_SUPPORTED
        }
    }
}
