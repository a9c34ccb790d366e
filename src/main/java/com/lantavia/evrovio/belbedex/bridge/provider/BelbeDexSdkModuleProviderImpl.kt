/*
 * Supplies the chat protection SDK module and ignores the config it receives.
 */
package com.lantavia.evrovio.belbedex.bridge.provider

import com.lantavia.belbedex.sdk.commands.BelbeDexModule
import com.lantavia.evrovio.bridge.sdkmodules.config.BelbeDexSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.BelbeDexSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module

class BelbeDexSdkModuleProviderImpl : BelbeDexSdkModuleProvider {

    override fun getSdkModule(config: BelbeDexSdkModuleConfig): Module {
        // Each call builds a new BelbeDexModule, so callers never share a module instance
        // through this provider.
        return BelbeDexModule()
    }
}
