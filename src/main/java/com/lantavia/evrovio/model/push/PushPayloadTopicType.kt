/*
 * Resolves a push topic string to EVENT, NOTIFICATION or NOT_SUPPORTED.
 */
package com.lantavia.evrovio.model.push

internal enum class PushPayloadTopicType(val type: String) {
    EVENT("event"),
    NOTIFICATION("notification"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {

        fun fromString(topic: String?): PushPayloadTopicType {
            return topic?.let {
                // The match is exact and case-sensitive, so "Event" or null falls back to
                // NOT_SUPPORTED.
                entries.find { it.type == topic } ?: NOT_SUPPORTED
            } ?: NOT_SUPPORTED
        }
    }
}
