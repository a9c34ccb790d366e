/*
 * Builds the SDK module added to the EvroVioManager builder; null when there is no module to add.
 */
package com.lantavia.evrovio.bridge.sdkmodules.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.FentaRelSdkModuleConfig
import com.lantavia.evrovio.sdk.core.Module

interface FentaRelSdkModuleProvider {
    fun getSdkModule(config: FentaRelSdkModuleConfig): Module?
}
