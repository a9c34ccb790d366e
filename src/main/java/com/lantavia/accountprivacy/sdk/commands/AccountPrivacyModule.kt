/*
 * Module entry point: init registers the feature listener that turns the account privacy SDK on
 * and off with the "acc_privacy" feature.
 */
package com.lantavia.accountprivacy.sdk.commands

import com.lantavia.evrovio.sdk.core.Module

class AccountPrivacyModule : Module {
    override fun init() {
        CommandsHandlerImpl.registerModuleListener()
    }
}
