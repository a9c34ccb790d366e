/*
 * Builds the SDK module added to the EvroVioManager builder; null when there is no module to add.
 */
package com.lantavia.evrovio.bridge.sdkmodules.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.BelbeDexSdkModuleConfig
import com.lantavia.evrovio.sdk.core.Module

interface BelbeDexSdkModuleProvider {
    fun getSdkModule(config: BelbeDexSdkModuleConfig): Module?
}
