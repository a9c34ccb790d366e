/*
 * Maps a raw notification subtype string to an enum entry, falling back to NOT_SUPPORTED when the
 * input is null or matches nothing.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadNotificationSubType(val type: String) {
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {

        fun fromString(notificationSubType: String?): PushPayloadNotificationSubType {
            return notificationSubType?.let {
                entries.find { it.type == notificationSubType } ?: NOT_SUPPORTED
            } ?: NOT_SUPPORTED
        }
    }
}
