/*
 * Builds the SDK module added to the EvroVioManager builder; null when there is no module to add.
 */
package com.lantavia.evrovio.bridge.sdkmodules.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.AccountPrivacySdkModuleConfig
import com.lantavia.evrovio.sdk.core.Module

interface AccountPrivacySdkModuleProvider {
    fun getSdkModule(config: AccountPrivacySdkModuleConfig): Module?
}
