/*
 * Supplies the web protection SDK module, building it from the configuration's whitelist product id
 * and whether the tunnel also runs the firewall.
 */
package com.lantavia.evrovio.fentarel.bridge.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.FentaRelSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.FentaRelSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module
import com.lantavia.webprotectiondns.sdk.commands.FentaRelModule
import com.lantavia.webprotectiondns.sdk.commands.TunnelMode

/**
 * FentaRelSdkModuleProviderImpl
 *
 * Web protection SDK module provider.
 */
class FentaRelSdkModuleProviderImpl : FentaRelSdkModuleProvider {

    override fun getSdkModule(config: FentaRelSdkModuleConfig): Module {
        return FentaRelModule(
            config.productIdWhitelist,
            if (config.tunnelModeWithFirewall) TunnelMode.DNS_FIREWALL else TunnelMode.DNS
        )
    }
}
