/*
 * Writes and reads a ScanResult with its status under "status": CLEAN, INFECTED, PUA or ERROR,
 * beside its scanner code.
 */
package com.lantavia.evrovio.scan.bridge.moshi.adapter

import com.lantavia.antimalware.sdk.commands.ScanResult
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class ScanResultToStringAdapterRegistry : PolymorphicJsonAdapterRegistry<ScanResult>, OptionalMoshiAdapter {

    override val baseClass: Class<ScanResult>
        get() = ScanResult::class.java

    override val labelKey: String
        get() = "status"

    override fun register(factory: PolymorphicJsonAdapterFactory<ScanResult>): PolymorphicJsonAdapterFactory<ScanResult> {
        return factory
            .withSubtype(ScanResult.Clean::class.java, "CLEAN")
            .withSubtype(ScanResult.Malware::class.java, "INFECTED")
            .withSubtype(ScanResult.Pua::class.java, "PUA")
            .withSubtype(ScanResult.Error::class.java, "ERROR")
    }
}
