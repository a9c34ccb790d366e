/*
 * Carries the DNS query data of a blocked domain and converts it to and from a WpTunnelEvent
 * parameter map.
 */
package fentarel.events

import app.dns.net.DnsQueryData
import traffic.events.WpTunnelEvent

class BlockDomainEvent(event: TunnelEvent.EventType, val dnsQueryData: DnsQueryData): TunnelEvent(event) {
    companion object {
        fun fromTunnelEvent(wpTunnelEvent: WpTunnelEvent): BlockDomainEvent{
            // Each cast throws if its key is missing or holds another type; only extra_data may be
            // null, and the List casts do not check element types.
            val queryData = DnsQueryData(
                wpTunnelEvent.params["domain"] as String,
                wpTunnelEvent.params["blocked_threats"] as List<String>,
                wpTunnelEvent.params["blocked_reason"] as Int,
                wpTunnelEvent.params["extra_data"] as String?,
                wpTunnelEvent.params["categories"] as List<String>
            )
            val event = EventType.valueOf(wpTunnelEvent.eventName)
            return BlockDomainEvent(event, queryData )
        }
    }

    /**
     * Keys match those read in fromTunnelEvent, so a round trip keeps every field.
     */
    override fun toMap(): Map<String, Any?> {
        return mapOf("domain" to dnsQueryData.domain,
            "blocked_threats" to dnsQueryData.blockedThreats,
            "blocked_reason" to dnsQueryData.blockedReason,
            "extra_data" to dnsQueryData.extraData,
            "categories" to dnsQueryData.categories,
        )
   }
}
