/*
 * Wraps a ConnectionInfo describing an app's connection (app, uid, address, port, protocol,
 * domain) and converts it to and from a WpTunnelEvent parameter map, using the same seven keys
 * both ways.
 */
package fentarel.events

import com.lantavia.webprotectiondns.sdk.commands.ConnectionInfo
import traffic.events.WpTunnelEvent

class ConnectionInfoEvent(event: TunnelEvent.EventType, val connectionInfo: ConnectionInfo): TunnelEvent(event) {
    companion object {
        fun fromTunnelEvent(wpTunnelEvent: WpTunnelEvent): ConnectionInfoEvent{
                // Arguments are positional, so their order must follow the ConnectionInfo
                // constructor; a missing or mistyped key throws, except domain, which may be null.
                val connectionInfo = ConnectionInfo(
                    wpTunnelEvent.params["app_name"] as String,
                    wpTunnelEvent.params["package_name"] as String,
                    wpTunnelEvent.params["uid"] as Int,
                    wpTunnelEvent.params["ip_address"] as String,
                    wpTunnelEvent.params["port"] as Int,
                    wpTunnelEvent.params["protocol"] as Int,
                    wpTunnelEvent.params["domain"] as String?
                )
            val event = EventType.valueOf(wpTunnelEvent.eventName)
            return ConnectionInfoEvent(event,connectionInfo )
        }
    }

    /**
     * Reads the fields back through ConnectionInfo getters under the same keys that
     * fromTunnelEvent expects.
     */
    override fun toMap(): Map<String, Any?> {
        return mapOf(
            "app_name" to connectionInfo.appName,
            "package_name" to connectionInfo.packageName,
            "uid" to connectionInfo.uid,
            "ip_address" to connectionInfo.ipAddress,
            "port" to connectionInfo.port,
            "protocol" to connectionInfo.protocol,
            "domain" to connectionInfo.domain
        )
    }
}
