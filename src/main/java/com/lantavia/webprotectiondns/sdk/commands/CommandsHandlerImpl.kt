/*
 * Applies web-protection removal commands to their stored settings, then reports success back to
 * the command. Each method first does the removal on the caller's coroutine context. It then
 * switches to Dispatchers.Main, where it logs and passes the same Success result to the command's
 * callback.
 */
package com.lantavia.webprotectiondns.sdk.commands

import app.dns.net.DomainsWhitelistSettings
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import firewall.IdsSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CommandsHandlerImpl {

    suspend fun removeExcludedApps(cmd: WEB_PROTECTION.CMD_REMOVE_EXCLUDED_APPS) {
        IdsSettings.removeExcludedApps(cmd.excludedApps)
        // Logging and the callback run only after the removal returns. If the removal throws,
        // neither runs.
        withContext(Dispatchers.Main) {
            val result = EvroVioResponse.Success(Unit)
            cmd.log(result)
            cmd.callback(result)
        }
    }

    /**
     * Remove a list of domains from the whitelist
     *
     * @param cmd CMD_REMOVE_WHITELIST_DOMAINS
     */
    suspend fun removeWhitelistDomains(cmd: WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS) {
        // The settings instance is looked up through the provider's context on every call rather
        // than kept by this class.
        val domainsWhitelistSettings = DomainsWhitelistSettings.getInstance(EvroVioProvider.getContext())
        domainsWhitelistSettings.removeDomains(cmd.domains)
        withContext(Dispatchers.Main) {
            val result = EvroVioResponse.Success(Unit)
            cmd.log(result)
            cmd.callback(result)
        }
    }
}
