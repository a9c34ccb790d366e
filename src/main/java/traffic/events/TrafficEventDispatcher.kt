/*
 * Turns a raw WpTunnelEvent into a typed TunnelEvent and routes it by kind. Connection open and
 * close events and app-name events go to VpnController.openCloseObserver, connection info goes to
 * trafficObserver, and blocked-domain queries go to DomainBlockNotifier. The observers are
 * nullable, so an event is dropped silently when no observer is registered.
 */
package traffic.events

import app.tunnel.VpnController
import firewall.DomainBlockNotifier
import fentarel.events.BlockDomainEvent
import fentarel.events.ConnectionInfoEvent
import fentarel.events.ForwardRunningAppEvent
import fentarel.events.RemoteConnectionEvent
import fentarel.events.TunnelEvent

/**
 * Dispatches tunnel events to the observers registered in [VpnController] and to [DomainBlockNotifier].
 */
object TrafficEventDispatcher {
    fun dispatch(event: WpTunnelEvent) {
        when (val tunnelEvent = TunnelEvent.parse(event)) {
            is RemoteConnectionEvent -> {
                val controller = VpnController
                // TCP and UDP opens share one callback, and socket closes are reported as closed
                // connections. Any other event type of this kind is ignored.
                when (tunnelEvent.event) {
                    TunnelEvent.EventType.OnTcpConnectionOpened,
                    TunnelEvent.EventType.OnUdpConnectionOpened,
                    -> controller.openCloseObserver?.connectionOpen(tunnelEvent.address, tunnelEvent.moment)
                    TunnelEvent.EventType.OnTcpConnectionClosed,
                    TunnelEvent.EventType.OnUdpConnectionClosed,
                    TunnelEvent.EventType.OnSocketClosed,
                    -> controller.openCloseObserver?.connectionClosed(tunnelEvent.address, tunnelEvent.moment)
                    else -> {}
                }
            }

            is ForwardRunningAppEvent -> VpnController.openCloseObserver?.runningAppName(tunnelEvent.ipDestination, tunnelEvent.appName)

            is ConnectionInfoEvent -> VpnController.trafficObserver?.incomingTraffic(tunnelEvent.connectionInfo)

            is BlockDomainEvent -> DomainBlockNotifier.notifyDomainBlocked(tunnelEvent.dnsQueryData)
        }
    }
}
