/*
 * Forwards TCP socket open and close notifications from the tunnel to the VPN service as
 * remote-connection events. Any notification whose remote address is private is dropped. Both
 * callbacks do nothing when the moment is null. The close callback ignores the summary and reports
 * only the address and timestamp, converted to a map before sending.
 */
package tunnel

import bd.TCPListener
import bd.TCPSocketConnMoment
import bd.TCPSocketSummary

import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.FentaRelVPNService

import fentarel.events.RemoteConnectionEvent
import fentarel.events.TunnelEvent

import util.IpAddressMatcher

class TcpSocketListener(private val vpnService: FentaRelVPNService) : TCPListener {
    override fun onTCPSocketClosed(
        tcpSocketSummary: TCPSocketSummary?,
        tcpSocketConnMoment: TCPSocketConnMoment?
    ) {
        tcpSocketConnMoment?.let {
            // Private addresses are skipped, so only connections to non-private remotes produce
            // events; open and close use the same test, so each reported close matches a reported
            // open.
            if (!IpAddressMatcher.isPrivateAddress(it.remoteAddr)) {
                vpnService.sendEvent(
                    RemoteConnectionEvent(
                        TunnelEvent.EventType.OnTcpConnectionClosed,
                        it.remoteAddr,
                        it.moment
                    ).toTunnelEvent()
                )
            }
        }
    }

    override fun onTCPSocketOpened(tcpSocketConnMoment: TCPSocketConnMoment?) {
        tcpSocketConnMoment?.let {
            if (!IpAddressMatcher.isPrivateAddress(it.remoteAddr)) {
                vpnService.sendEvent(
                    RemoteConnectionEvent(
                        TunnelEvent.EventType.OnTcpConnectionOpened,
                        it.remoteAddr,
                        it.moment,
                    ).toTunnelEvent()
                )
            }
        }
    }
}
