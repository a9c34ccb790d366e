/*
 * Module entry point: init registers the feature listener before initializing the sensors.
 */
package com.lantavia.zenlavex.sdk.commands

import com.lantavia.evrovio.sdk.core.Module

/**
 * Core ZenlaVex module class.
 */
class ZenlaVexModule : Module {
    override fun init() {
        CommandsHandlerImpl.registerModuleListener()
        CommandsHandlerImpl.initialize()
    }
}
