/*
 * Forwards UDP socket open and close notifications from the tunnel to the VPN service as
 * remote-connection events. Any notification whose remote address is private is dropped. Both
 * callbacks do nothing when the moment is null. The close callback ignores the summary and reports
 * only the address and timestamp, converted to a map before sending.
 */
package tunnel

import bd.UDPListener
import bd.UDPSocketConnMoment
import bd.UDPSocketSummary

import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.FentaRelVPNService

import fentarel.events.RemoteConnectionEvent
import fentarel.events.TunnelEvent

import util.IpAddressMatcher

class UdpSocketListener(private val vpnService: FentaRelVPNService) : UDPListener {
    override fun onUDPSocketClosed(
        updSocketSummary: UDPSocketSummary?,
        udpSocketConnMoment: UDPSocketConnMoment?
    ) {
        udpSocketConnMoment?.let {
            // Private addresses are skipped, so only non-private remotes are reported; open and
            // close apply the same test, keeping reported pairs consistent.
            if (!IpAddressMatcher.isPrivateAddress(it.remoteAddr)) {
                vpnService.sendEvent(
                    RemoteConnectionEvent(
                        TunnelEvent.EventType.OnUdpConnectionClosed,
                        it.remoteAddr,
                        it.moment
                    ).toTunnelEvent()
                )
            }
        }
    }

    override fun onUDPSocketOpened(udpSocketConnMoment: UDPSocketConnMoment?) {
        udpSocketConnMoment?.let {
            if (!IpAddressMatcher.isPrivateAddress(it.remoteAddr)) {
                vpnService.sendEvent(
                    RemoteConnectionEvent(
                        TunnelEvent.EventType.OnUdpConnectionOpened,
                        it.remoteAddr,
                        it.moment
                    ).toTunnelEvent()
                )
            }
        }
    }
}
