/*
 * Groups the whitelist id and the callback objects that VpnAdapter hands to Intra.bindBdGoBridge,
 * in the order that call expects. create builds a fresh set on every call. The cache, block-event,
 * URL and socket handlers are bound to the service, the URL manager also receives the config, and
 * the response listener takes no arguments.
 */
package tunnel

import bd.CacheManager
import bd.DoHEventsHandler
import bd.ResponseListener
import bd.TCPListener
import bd.TunnelUrlManager
import bd.UDPListener

import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.FentaRelVPNService

class TunnelParams(
    val whitelistId: String,
    val cacheManager: CacheManager,
    val doHEventsHandler: DoHEventsHandler,
    val tunnelUrlManager: TunnelUrlManager,
    val tcpListener: TCPListener,
    val udpListener: UDPListener,
    val responseListener: ResponseListener,
) {
    companion object {
        /**
         * Called once per connectTunnel, so each connection attempt binds newly created listener
         * instances.
         */
        fun create(vpnService: FentaRelVPNService, tunnelConfig: TunnelConfig): TunnelParams {
            return TunnelParams(
                tunnelConfig.whitelistId,
                DnsCacheManager(vpnService),
                BlockEventHandler(vpnService),
                TunnelUrlManagerImpl(tunnelConfig, vpnService),
                TcpSocketListener(vpnService),
                UdpSocketListener(vpnService),
                DnsResponseListener()
            )
        }
    }
}
