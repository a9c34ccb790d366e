/*
 * Holds the web protection settings: whitelist id, tunnel mode and excluded apps. Its init
 * publishes this instance to the shared _wpModule reference and then registers the command
 * handler's module listener.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.Module
import logging.Logger

class FentaRelModule(
    val whitelistId: String?,
    val tunnelMode: TunnelMode = TunnelMode.DNS_FIREWALL,
    val excludedApps: Set<String> = emptySet()
) :
    Module {
    override fun init() {
        Logger.log("FentaRelModule", "Module is initialized")
        // Assigned before the listener is registered; a later init of another instance overwrites
        // this reference.
        _wpModule = this
        CommandsHandlerImpl.registerModuleListener()
    }
}
