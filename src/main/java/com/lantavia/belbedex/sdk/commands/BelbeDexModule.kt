/*
 * Module entry point: init registers the feature listener before starting the scanning service.
 */
package com.lantavia.belbedex.sdk.commands

import com.lantavia.evrovio.sdk.core.Module

class BelbeDexModule : Module {
    override fun init() {
        CommandsHandlerImpl.registerModuleListener()
        CommandsHandlerImpl.initialize()
    }
}
