/*
 * One event as it is sent: a flat map of the event's name, its time (milliseconds) and its extras.
 * Being a map, it is what the server lists back in events_error for a rejected event, and what
 * Gson writes for storage; building one from such a stored map gives the same event again. Null
 * extras are left out.
 */
package com.lantavia.karma.http.request

import com.lantavia.karma.currentTimeMillis

class KarmaEvent(
    name: String,
    time: Long = currentTimeMillis(),
    extra: Map<String, Any?>? = null
) : HashMap<String, Any>() {

    init {
        extra?.forEach { (key, value) -> if (value != null) put(key, value) }
        put(FIELD_NAME, name)
        put(FIELD_TIME, time)
    }

    fun getName(): String = get(FIELD_NAME) as String

    fun getTime(): Long = (get(FIELD_TIME) as Number).toLong()

    companion object {
        private const val FIELD_NAME = "name"
        private const val FIELD_TIME = "time"
    }
}
