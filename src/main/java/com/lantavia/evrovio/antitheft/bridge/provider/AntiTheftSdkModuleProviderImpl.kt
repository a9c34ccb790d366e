/*
 * Supplies the anti-theft SDK module, building it from the configuration's maximum photo count and
 * sound setting.
 */
package com.lantavia.evrovio.antitheft.bridge.provider

import com.lantavia.antitheft.sdk.commands.AntitheftModule
import com.lantavia.evrovio.bridge.sdkmodules.config.AntiTheftSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.AntiTheftSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module

/**
 * AntiTheftSdkModuleProviderImpl
 *
 * Anti-theft SDK module provider.
 */
class AntiTheftSdkModuleProviderImpl : AntiTheftSdkModuleProvider {

    override fun getSdkModule(config: AntiTheftSdkModuleConfig): Module {
        // Only these two config values reach the module.
        return AntitheftModule(config.maxPhotos, config.sound)
    }
}
