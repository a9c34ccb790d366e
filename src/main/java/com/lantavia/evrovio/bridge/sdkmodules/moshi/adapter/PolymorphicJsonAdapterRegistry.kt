/*
 * Adds its subtypes of baseClass to a polymorphic factory keyed by labelKey; callers use the
 * factory returned.
 */
package com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter

import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

interface PolymorphicJsonAdapterRegistry<T> {
    val baseClass: Class<T>
    val labelKey: String

    fun register(factory: PolymorphicJsonAdapterFactory<T>): PolymorphicJsonAdapterFactory<T>
}
