/*
 * Adds the command's domains to the whitelist settings cache obtained with the SDK context, then
 * reports success.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import app.dns.net.DomainsWhitelistSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addWhitelistDomainsCoroutine(cmd: WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS) {
    val cache = DomainsWhitelistSettings.getInstance(EvroVioProvider.context)
    cache.addDomainsToCache(cmd.domains)

    // The Unit success is logged and delivered on the main dispatcher, and is never reached if the
    // cache add throws.
    withContext(Dispatchers.Main) {
        EvroVioResponse.Success(Unit).let {
            cmd.log(it)
            cmd.callback.invoke(it)
        }
    }
}
