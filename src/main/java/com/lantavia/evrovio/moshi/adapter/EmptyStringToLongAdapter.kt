/*
 * Lets a Long marked with MaybeEmptyString arrive as a string that may be empty or non-numeric,
 * and writes it back as a string.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class EmptyStringToLongAdapter {

    @MaybeEmptyString
    @FromJson
    fun fromJson(value: String?): Long? {
        // For example, "" gives null, "42" gives 42, and "4x" fails to parse and also gives null.
        if (value.isNullOrEmpty()) return null;

        return try {
            value.toLong()
        } catch (e: NumberFormatException) {
            null
        }
    }

    @ToJson
    fun toJson(@MaybeEmptyString value: Long?): String? {
        return value?.toString()
    }
}
