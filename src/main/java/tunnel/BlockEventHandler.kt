/*
 * Turns a blocked parental query into DnsQueryData and sends it to the VPN service as a
 * block-domain tunnel event. Each text field is split on colons and its second piece is
 * hex-decoded. A missing field, a zero length, too few pieces or a failed parse falls back to
 * null, -1 or an empty list, so a malformed query still yields an event.
 */
package tunnel

import bd.DoHEventsHandler
import bd.ParentalQuery
import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.FentaRelVPNService
import dnscategories.CategoryDecoder
import app.dns.net.DnsQueryData
import app.dns.net.DomainParser
import app.dns.net.StatusDecoder
import logging.Logger
import fentarel.events.BlockDomainEvent
import fentarel.events.TunnelEvent

class BlockEventHandler(private val vpnService: FentaRelVPNService) : DoHEventsHandler {

    private fun buildDomainInfo(dnsData: ParentalQuery): DnsQueryData {
        // The domain bytes are decoded with the platform default charset, not the explicit UTF-8
        // used by the cache.
        val domain = String(dnsData.domain).removeSuffix(".")

        // DECISION MAKER
        val decisionMaker = if (dnsData.decisionMaker != null &&
            dnsData.decisionMakerLen > 0
        ) {
            // "a:b" splits to [a, b] and only b is decoded; any further pieces are ignored.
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
            // Categories are split on the letter x rather than on colons. With no x, it[1] throws
            // and the catch gives an empty list; other exceptions from the decoder are not caught.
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

    private fun splitFields(response: String): List<String> {
        return response.split(":").toList()
    }

    /**
     * A null query sends no event.
     */
    override fun onBlockDomain(parentalQuery: ParentalQuery?) {
        parentalQuery?.let {
            val queryInfo = buildDomainInfo(it)
            Logger.debug("WP_DOMAIN_BLOCKED", "Blocked domain:${queryInfo.domain}")
            val event = BlockDomainEvent(event = TunnelEvent.EventType.OnBlockDomain, dnsQueryData = queryInfo)
            vpnService.sendEvent(event.toTunnelEvent())
        }
    }
}
