/*
 * Module entry point: init hooks the app anomaly commands to the feature updates.
 */
package com.lantavia.appanomaly.sdk.commands

import appanomaly.AppAnomalyService
import com.lantavia.evrovio.sdk.core.Module

/**
 * Core app anomaly module class.
 */
class AppAnomalyModule : Module {
    override fun init() {
        AppAnomalyService.registerModuleListener()
    }
}
