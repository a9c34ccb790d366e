/*
 * Builds adapters on Moshi's EnumJsonAdapter. nullSafe wraps the fallback adapter, so a JSON null
 * reads as null instead of failing as a non-string token.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.adapters.EnumJsonAdapter

/**
 * Creates null-safe enum adapters that map unknown enum values
 * to the given fallback value.
 */
object UnknownEnumMoshiJsonAdapter {
    fun <T: Enum<T>> create(
        enumType: Class<T>,
        unknownValue: T
    ): JsonAdapter<T> {
        return EnumJsonAdapter
            .create(enumType)
            .withUnknownFallback(unknownValue)
            .nullSafe()
    }
}
