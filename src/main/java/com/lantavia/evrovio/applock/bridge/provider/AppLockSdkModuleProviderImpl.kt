/*
 * Supplies the app lock SDK module, built with the configured maximum of saved photos.
 */
package com.lantavia.evrovio.applock.bridge.provider

import com.lantavia.applock.sdk.commands.AppLockModule
import com.lantavia.evrovio.bridge.sdkmodules.config.AppLockSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.AppLockSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module

class AppLockSdkModuleProviderImpl : AppLockSdkModuleProvider {
    override fun getSdkModule(config: AppLockSdkModuleConfig): Module {
        return AppLockModule(config.maxPhotos)
    }
}
