/*
 * Reads the whitelisted domains from the DomainsWhitelistSettings instance for the SDK context,
 * wraps them in a response, and logs and delivers it on the main thread.
 */
package com.lantavia.webprotectiondns.sdk.commands

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import app.dns.net.DomainsWhitelistSettings

internal class GetWhitelistedDomainsCoroutine(val cmd: WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS) {
    suspend operator fun invoke() {
        // The response is always a Success, because no Error is built here; an exception from the
        // read propagates out of invoke.
        val result = EvroVioResponse.Success(
                DomainsWhitelistSettings.getInstance(EvroVioProvider.context).getWhitelistedDomains()
        )

        // Deliver the result on the main thread
        withContext(Dispatchers.Main) {
            cmd.log(result)
            cmd.callback(result)
        }
    }
}
