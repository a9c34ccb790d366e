/*
 * Builds the SDK module added to the EvroVioManager builder; null when there is no module to add.
 */
package com.lantavia.evrovio.bridge.sdkmodules.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.WebSecuritySdkModuleConfig
import com.lantavia.evrovio.sdk.core.Module

interface WebSecuritySdkModuleProvider {
    fun getSdkModule(config: WebSecuritySdkModuleConfig): Module?
}
