/*
 * Caches parental DNS verdicts in a persistent DnsCache and serves them back while their TTL
 * lasts, doing nothing unless the tunnel config has parental mode on. Inserts and clears run on a
 * background IO scope and return at once, while lookups block the caller until the store answers.
 * Domains are stored without a trailing dot and get it back when an entry is converted to a
 * ParentalQuery, so keys match whether or not callers include the dot.
 */
package tunnel

import bd.CacheManager
import bd.ParentalQuery
import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.FentaRelVPNService
import dns.cache.DnsCache
import dns.cache.DnsCacheEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DnsCacheManager(
    private val vpnService: FentaRelVPNService
) : CacheManager {

    private val cacheStore: DnsCache = DnsCache.get(vpnService.applicationContext)
    /**
     * SupervisorJob keeps one failed insert or clear from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Returns the given query before the insert has run, or null when parental mode is off. Errors
     * while building or inserting the entry are dropped, so a later cache miss is their only
     * trace.
     */
    override fun cacheStrongDnsDomainIp(parentalQuery: ParentalQuery?): ParentalQuery? {
        if (!isServiceEnabled()) return null
        return parentalQuery?.also {
            scope.launch {
                try {
                    val entry = DnsCacheEntry(
                        domain = it.domain.toString(Charsets.UTF_8).removeSuffix("."),
                        isIpv6 = isIpv6Query(it),
                        decisionMaker = it.decisionMaker,
                        blockedReason = it.blockedReason,
                        status = it.status,
                        categories = it.categories,
                        ttl = parseTtl(it),
                        timestamp = System.currentTimeMillis() / 1000
                    )
                    cacheStore.insert(entry)
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    override fun isStrongDnsDomainCached(domainBytesArray: ByteArray?, isIpv6: Boolean): ParentalQuery? {
        if (!isServiceEnabled()) return null
        return domainBytesArray?.let {
            runBlocking {
                try {
                    val domain = it.toString(Charsets.UTF_8).removeSuffix(".")
                    val entry = cacheStore.getEntry(domain, isIpv6) ?: return@runBlocking null

                    val currentTs = System.currentTimeMillis() / 1000
                    // An entry is fresh while its age in seconds is under the TTL: stored at 1000
                    // with ttl 60, it is served up to 1059 and missed from 1060.
                    if (currentTs - entry.timestamp < entry.ttl) {
                        entry.toParentalQuery()
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    override fun clearCache() {
        scope.launch {
            try {
                cacheStore.clear()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Each length field is set from its array's size; a null field leaves the ParentalQuery
     * default untouched.
     */
    private fun DnsCacheEntry.toParentalQuery(): ParentalQuery {
        return ParentalQuery().apply {
            val entryDomain = this@toParentalQuery.domain
            domain = (if (entryDomain.endsWith(".")) entryDomain else "$entryDomain.").toByteArray(Charsets.UTF_8)
            this@toParentalQuery.decisionMaker?.let {
                decisionMaker = it
                decisionMakerLen = it.size.toLong()
            }
            this@toParentalQuery.blockedReason?.let {
                blockedReason = it
                blockedReasonLen = it.size.toLong()
            }
            this@toParentalQuery.status?.let {
                status = it
                statusLen = it.size.toLong()
            }
            this@toParentalQuery.categories?.let {
                categories = it
                categoriesLen = it.size.toLong()
            }
        }
    }

    /**
     * Takes the first digits after "ttl", with an optional = or :, ignoring case, so status text
     * "TTL=300" gives 300. No status, no match or a number too large for Long gives 60.
     */
    private fun parseTtl(query: ParentalQuery): Long {
        return try {
            val statusStr = query.status?.takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8)
            statusStr?.let {
                val regex = "ttl[=:]?(\\d+)".toRegex(RegexOption.IGNORE_CASE)
                regex.find(it)?.groupValues?.getOrNull(1)?.toLongOrNull()
            } ?: 60L // Default TTL
        } catch (e: Exception) {
            60L
        }
    }

    private fun isServiceEnabled(): Boolean {
        return vpnService.adapterConfig?.parental ?: false
    }

    /**
     * The flag is derived here from the status text or a colon in the domain, while lookups take
     * it as a parameter, so an entry is found only when both agree.
     */
    private fun isIpv6Query(query: ParentalQuery): Boolean {
        val statusStr = query.status?.takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8) ?: ""
        return statusStr.contains("ipv6", ignoreCase = true) || statusStr.contains("aaaa", ignoreCase = true) ||
            query.domain.toString(Charsets.UTF_8).contains(":")
    }
}
