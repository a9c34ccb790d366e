/*
 * Answers the tunnel's questions about its metadata and about whether a domain is whitelisted,
 * looking the domain up in DomainsWhitelistSettings on a blocking coroutine and disconnecting the
 * VPN adapter when the lookup asks for a cache clear.
 */
package tunnel

import app.dns.net.DomainsWhitelistSettings
import bd.TunnelUrlManager
import kotlinx.coroutines.Dispatchers
import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.FentaRelVPNService
import kotlinx.coroutines.runBlocking
import logging.Logger

class TunnelUrlManagerImpl(
    private val tunnelConfig: TunnelConfig,
    private val vpnService: FentaRelVPNService,
) : TunnelUrlManager {
    override fun getMetadata(): String = tunnelConfig.metadata

    @Throws(InterruptedException::class)
    override fun isWhitelisted(domain: String?): Boolean {
        // Must be lateinit because it is assigned inside the runBlocking lambda; it is read only
        // after runBlocking returns.
        lateinit var result: DomainsWhitelistSettings.WhitelistDomainResult
        // A null domain skips the lookup and is never whitelisted.
        if (domain == null) {
            Logger.log("Domain is null")
            return false
        }
        // Blocks the calling thread until the whitelist lookup has finished
        runBlocking(Dispatchers.IO) {
            val domainsWhitelistSettings = DomainsWhitelistSettings.getInstance(vpnService.applicationContext)
            result = domainsWhitelistSettings.checkDomain(domain)
            // The adapter is disconnected before the result returns, whether or not the domain is
            // whitelisted.
            if (result.clearCache) {
                vpnService.clearDnsCache()
            }
        }

        Logger.logWithTag("WHITELIST", "Whitelist status for domain: $domain -> ${result.isWhitelisted} | clearCache=${result.clearCache}")
        return result.isWhitelisted
    }
}
