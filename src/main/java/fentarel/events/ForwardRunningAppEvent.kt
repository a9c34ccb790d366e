/*
 * Pairs a destination IP with the name of the app sending to it, stored as two string parameters
 * of a WpTunnelEvent.
 */
package fentarel.events

import traffic.events.WpTunnelEvent

class ForwardRunningAppEvent(event: TunnelEvent.EventType,val ipDestination:String, val appName: String): TunnelEvent(event) {
    companion object {
        fun fromTunnelEvent(wpTunnelEvent: WpTunnelEvent): ForwardRunningAppEvent{
            val event = EventType.valueOf(wpTunnelEvent.eventName)
            // Both keys must hold strings; a missing key makes the cast throw.
            val ipDestination = wpTunnelEvent.params["ip_destination"] as String
            val appName = wpTunnelEvent.params["app_name"] as String
            return ForwardRunningAppEvent(event, ipDestination, appName)
        }
    }

    override fun toMap(): Map<String, Any> {
        return mapOf("ip_destination" to ipDestination, "app_name" to appName)
    }
}
