/*
 * Supplies the account privacy SDK module; the module takes no settings.
 */
package com.lantavia.evrovio.accountprivacy.bridge.provider

import com.lantavia.accountprivacy.sdk.commands.AccountPrivacyModule
import com.lantavia.evrovio.bridge.sdkmodules.config.AccountPrivacySdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.AccountPrivacySdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module

class AccountPrivacySdkModuleProviderImpl : AccountPrivacySdkModuleProvider {

    override fun getSdkModule(config: AccountPrivacySdkModuleConfig): Module {
        return AccountPrivacyModule()
    }
}
