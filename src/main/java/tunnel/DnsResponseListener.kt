/*
 * Logs each DNS response for debugging: the raw request is parsed for display and the parental
 * verdict is decoded into DnsQueryData. Decoding follows the same field rules as the block
 * handler, so a format change must be made in both places. Nothing is returned or sent, and the
 * listener only writes a debug line.
 */
package tunnel

import bd.ParentalQuery
import bd.ResponseListener
import dnscategories.CategoryDecoder
import app.dns.net.DnsQueryData
import app.dns.net.DomainParser
import app.dns.net.StatusDecoder
import net.dns.DnsParser
import logging.Logger
import java.net.UnknownHostException

class DnsResponseListener : ResponseListener {
    /**
     * This method is public and writes the status list to the log on every call, not only for
     * blocked domains.
     */
    fun buildDomainInfo(dnsData: ParentalQuery): DnsQueryData {
        // The trailing dot is removed, so "example.com." is logged as "example.com".
        val domain = String(dnsData.domain).removeSuffix(".")

        // DECISION MAKER
        val decisionMaker = if (dnsData.decisionMaker != null &&
            dnsData.decisionMakerLen > 0
        ) {
            splitFields(String(dnsData.decisionMaker))
                .takeIf { it.size > 1 }
                ?.let { DomainParser.hexToUtf8(it[1]) }
        } else null

        // BLOCKED REASON
        val blockedReason = if (dnsData.blockedReason != null &&
            dnsData.blockedReasonLen > 0
        ) {
            splitFields(String(dnsData.blockedReason))
                .takeIf { it.size > 1 }
                ?.let { runCatching { DomainParser.hexToUtf8(it[1]).toInt() }.getOrDefault(-1) }
                ?: -1
        } else -1

        // STATUS
        val statusData = if (dnsData.status != null &&
            dnsData.statusLen > 0
        ) {

            splitFields(String(dnsData.status))
                .takeIf { it.size > 1 }
                ?.let {
                    runCatching {
                        val status = DomainParser.hexToUtf8(it[1]).toInt()
                        StatusDecoder.decode(status)
                    }.getOrDefault(emptyList())
                }
                ?: emptyList()                // fewer than two fields
        } else emptyList()

        // CATEGORIES
        val categories = if (dnsData.categories != null &&
            dnsData.categoriesLen > 0
        ) {
            // An entry with no letter x gives an empty category list instead of an error.
            dnsData.categories.decodeToString().split("x")
                .let {
                    try {
                        CategoryDecoder.decode(it[1])
                    } catch (e: IndexOutOfBoundsException) {
                        emptyList()
                    }
                }
        } else emptyList()

        Logger.logMessage("BLOCKED_DOMAIN_STATUS:$statusData")

        return DnsQueryData(
            domain = domain,
            blockedThreats = statusData,
            blockedReason = blockedReason,
            extraData = decisionMaker,
            categories = categories
        )
    }

    /**
     * Splits on every colon, so "a:b:c" gives three pieces, and callers read only the second.
     */
    fun splitFields(response: String): List<String> {
        return response.split(":").toList()
    }

    @Throws(UnknownHostException::class)
    override fun onResponse(request: ByteArray?, response: ParentalQuery?, domain: String?, isIpV6: Boolean) {
        // A null request logs a fixed placeholder text, and a null response logs Response=null.
        val requestText = request?.let { DnsParser.parse(it).toString() } ?: "Could not get request from FIRESTACK"
        val queryInfo = response?.let { buildDomainInfo(it) }
        val logMessage = "Request=${requestText}\nResponse=${queryInfo}\nDomain=${domain}\nisIPv6=$isIpV6"
        Logger.debug("WP_DNS_LOG", "DNSLog=$logMessage")
    }
}
