/*
 * Marks an adapter or adapter registry that an SDK adds to the app's Moshi: the common Moshi
 * module collects every one bound under this type.
 */
package com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter

interface OptionalMoshiAdapter
