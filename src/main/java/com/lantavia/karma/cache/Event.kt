/*
 * One stored analytics event: its name, the time it was tracked (milliseconds) and its extras as
 * JSON text. A row is keyed by name and time.
 */
package com.lantavia.karma.cache

import com.lantavia.karma.currentTimeMillis

data class Event(
    val name: String,
    val time: Long = currentTimeMillis(),
    val extra: String? = null
)
