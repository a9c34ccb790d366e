/*
 * Moshi.Builder extension registering that fallback enum adapter for the reified enum type T,
 * returning the builder.
 */
@file:JvmName("UnknownEnumMoshiJsonAdapterKt")

package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.Moshi

inline fun <reified T : Enum<T>> Moshi.Builder.addFallbackEnumJsonAdapter(unknownValue: T) =
    add(
        T::class.java,
        UnknownEnumMoshiJsonAdapter.create(T::class.java, unknownValue)
    )
