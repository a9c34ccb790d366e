/*
 * Maps a raw notification type string to an enum entry, and returns NOT_SUPPORTED when the input
 * is null or unmatched.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadNotificationType(val type: String) {
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {

        fun fromString(notificationType: String?): PushPayloadNotificationType {
            return notificationType?.let {
                entries.find { it.type == notificationType } ?: NOT_SUPPORTED
            } ?: NOT_SUPPORTED
        }
    }
}
