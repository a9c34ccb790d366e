/*
 * Records the remote address and moment of a connection or socket change; one class serves all
 * five open, close and socket-closed event types.
 */
package fentarel.events

import traffic.events.WpTunnelEvent

class RemoteConnectionEvent(event: TunnelEvent.EventType, val address: String, val moment: Long): TunnelEvent(event) {
    companion object {
        fun fromTunnelEvent(wpTunnelEvent: WpTunnelEvent): RemoteConnectionEvent{
            val event = EventType.valueOf(wpTunnelEvent.eventName)
            val remoteAddress = wpTunnelEvent.params["remote_address"] as String
            // The cast needs a boxed Long; an Int value would throw.
            val connectionMoment = wpTunnelEvent.params["remote_conn_moment"] as Long

            return RemoteConnectionEvent(event, remoteAddress, connectionMoment)
        }
    }

    override fun toMap(): Map<String, Any> {
        return mapOf("remote_address" to address, "remote_conn_moment" to moment)
    }
}
