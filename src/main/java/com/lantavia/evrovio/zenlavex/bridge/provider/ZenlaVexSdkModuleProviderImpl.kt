/*
 * Supplies the scam alert SDK module; the configuration carries no settings.
 */
package com.lantavia.evrovio.zenlavex.bridge.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.ZenlaVexSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.ZenlaVexSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module
import com.lantavia.zenlavex.sdk.commands.ZenlaVexModule

class ZenlaVexSdkModuleProviderImpl : ZenlaVexSdkModuleProvider {

    override fun getSdkModule(config: ZenlaVexSdkModuleConfig): Module = ZenlaVexModule()
}
