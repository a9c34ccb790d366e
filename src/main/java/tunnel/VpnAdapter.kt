/*
 * Sets up the Android VPN interface and then runs the Intra tunnel on its file descriptor.
 * create() builds the interface and returns null if that fails. The constructor then reads
 * tunnelConfig from the service and throws if it is missing. connectTunnel binds the TunnelParams
 * callbacks, connects, and then applies tun mode and the setup steps in order. Most later setters
 * first check that the tunnel is connected, and they log errors rather than throw. The DoH URL is
 * rebuilt from tunnelConfig each time it is needed, so updateDohUrl picks up the current config.
 */
package tunnel

import android.net.Uri
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.text.TextUtils

import backend.DNSResolver

import com.lantavia.webprotectiondns.sdk.commands.TunnelMode
import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.InvalidTunnelConfigException
import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.FentaRelVPNService

import app.dns.net.toGostr

import app.tunnel.ServerRole
import app.tunnel.TunnelModeMapper
import network.TunnelNetwork
import network.addIpv6Address
import network.addRoute

import logging.Logger

import inet.ipaddr.IPAddressString

import intra.DefaultDNS
import intra.Intra
import intra.Tunnel

import settings.Settings

import ui.Option

class VpnAdapter private constructor(
    val tunFd: ParcelFileDescriptor,
    private val vpnService: FentaRelVPNService
) {
    /**
     * Stays null until Intra.connect returns; every method checks this field, and most also check
     * isConnected, before calling into the tunnel.
     */
    private var tunnel: Tunnel? = null

    /**
     * Evaluated during construction, so a VpnAdapter can never exist without a config; a null
     * config throws InvalidTunnelConfigException out of create().
     */
    private val tunnelConfig =
        vpnService.adapterConfig
            ?: throw InvalidTunnelConfigException("TunnelException. BdTunnelConfig is null")

    /**
     * Passed as the final argument to Intra.connect in connectTunnel.
     */
    private val connectionHandler = VpnBridge(
        vpnService,
        tunnelConfig,
    )

    private fun isTunnelConnected(tunnel: Tunnel?): Boolean {
        return tunnel != null && tunnel.isConnected
    }

    fun isConnected(): Boolean {
        return isTunnelConnected(tunnel)
    }

    @Throws(Exception::class)
    private fun resetRdnsResolvers() {
        getRdnsResolver()?.setRdnsLocal(null, null, null, null)
        getRdnsResolver()?.setRdnsRemote(null)
    }

    private fun setLoopback() {
        try {
            Intra.loopback(false)
        } catch (ex: Exception) {
            Logger.error("GoVpnAdapter", "Error notifying loopback: " + ex.message)
        }
    }

    private fun disablePanicMode() {
        // Like the other setters, this returns early with a log when the tunnel is not connected,
        // so it is a no-op before a successful connect.
        if (!isTunnelConnected(tunnel)) {
            Logger.error("GoVpnAdapter", "Tunnel not connected. Cannot set panic")
            return
        }
        try {
            Intra.panicAtRandom(false)
        } catch (ex: Exception) {
            Logger.error("GoVpnAdapter", "Error setting panic: " + ex.message)
        }
    }

    private fun setTunMode() {
        if (!isTunnelConnected(tunnel)) {
            Logger.error("GoVpnAdapter", "Cannot set tunnel mode. Tunnel not connected!")
            return
        }
        try {
            // The filter mode comes from tunnelConfig.mode via TunnelModeMapper; the other two
            // arguments are passed unchanged.
            Settings.setTunMode(
                2,
                TunnelModeMapper.filterModeFor(tunnelConfig.getTunnelMode()).mode,
                2
            )
        } catch (ex: Exception) {
            Logger.error("GoVpnAdapter", "Error setting tun mode: " + ex.message)
        }
    }

    private fun setDialerOptions() {
        if (!isTunnelConnected(tunnel)) {
            Logger.error("GoVpnAdapter", "Tunnel not connected, skip set dial strategy")
            return
        }
        try {
            Settings.setDialerOpts(0, 0, 0, false)
        } catch (ex: Exception) {
            Logger.error("GoVpnAdapter", "Error setting dialer opts: " + ex.message)
        }
    }

    private fun setPcapMode() {
        // Unlike the neighbouring setters there is no connected check here; the null-safe call
        // simply does nothing while tunnel is null.
        try {
            tunnel?.setPcap(Option.PcapOption.DEFAULT.id)
        } catch (ex: Exception) {
            Logger.error("Exception while setting pcap mode: " + ex.message)
        }
    }

    private fun applyTranslation() {
        getRdnsResolver()?.translate(false)
    }

    @Throws(Exception::class)
    private fun setupTunnel() {
        // Only resetRdnsResolvers and applyTranslation can throw out of this sequence. Their
        // exceptions reach connectTunnel's catch and make it return false. Every later step
        // catches and logs its own errors, so one failing step does not stop the rest.
        if (!isTunnelConnected(tunnel)) {
            Logger.info("Cannot add tunnel settings, tunnel is not connected")
            return
        }
        resetRdnsResolvers()
        addDohTransport()
        applyTranslation()
        setDialerOptions()
        setLoopback()
        setPcapMode()
        disablePanicMode()
    }

    fun getRdnsResolver(): DNSResolver? {
        // Returns null in two cases: when the tunnel is not connected, and when reading the
        // resolver throws.
        if (!isTunnelConnected(tunnel)) {
            Logger.info("Cannot get RDNS resolver, tunnel is not connected")
            return null
        }
        return try {
            tunnel?.resolver
        } catch (e: Exception) {
            Logger.error("Exception while getting RDNS resolver: ${e.message}")
            null
        }
    }

    suspend fun disconnectTunnel() {
        // Errors are logged at debug level and swallowed; the field is not cleared, so isConnected
        // keeps reflecting the tunnel's own state.
        if (!isTunnelConnected(tunnel)) {
            Logger.error("GoVpnAdapter", "Cannot close tunnel because it's not connected")
            return
        }
        try {
            tunnel?.disconnect()
        } catch (ex: Exception) {
            Logger.debug("GoVpnAdapter", "Error disconnecting tunnel: " + ex.message)
        }
    }

    suspend fun connectTunnel(): Boolean {
        val tunnelParams = TunnelParams.create(vpnService, tunnelConfig)
        // The level passed depends on logsEnabled: 1 shl 1 = 2 when logs are on, and 1 shl 3 = 8
        // otherwise.
        if (tunnelConfig.logsEnabled) {
            Intra.logLevel(1 shl 1, 1 shl 1)
        } else {
            Intra.logLevel(1 shl 3, 1 shl 3)
        }

        val serverUrl = buildDohUrl()
        // May be null if Intra.newDefaultDNS throws; the null is passed straight into
        // Intra.connect.
        val defaultDNS = resolveDns(serverUrl)

        return try {
            // The callback set is bound before Intra.connect is called. Any exception from
            // binding, connecting or setupTunnel is caught below and turns into false.
            Intra.bindBdGoBridge(
                tunnelParams.whitelistId,
                tunnelParams.cacheManager,
                tunnelParams.doHEventsHandler,
                tunnelParams.tunnelUrlManager,
                tunnelParams.tcpListener,
                tunnelParams.udpListener,
                tunnelParams.responseListener
            )
            // The same 1500 value is passed again by updateLink when the link is replaced.
            tunnel = Intra.connect(
                tunFd.fd,
                1500L,
                getGatewayAddress(),
                TunnelNetwork.ipv4Address(),
                defaultDNS,
                connectionHandler
            )
            setTunMode()
            setupTunnel()
            true
        } catch (ex: Exception) {
            Logger.error("GoVpnAdapter", "Error connecting tunnel: " + ex.message)
            false
        }
    }

    fun getGatewayAddress(): String {
        // Fills the shared gateway pattern through ServerRole.GATEWAY and parses it with a /24
        // suffix using IPAddressString. It then returns the normalized text of the parsed address.
        return IPAddressString(ServerRole.GATEWAY.make("10.111.222.%d") + "/24").address.toNormalizedString()
    }

    /**
     * There are three outcomes. An empty url gives plain DNS with a fixed resolver list. A url
     * starting with "http" gives DNS-over-HTTPS using the configured dnsIp string. Anything else
     * gives the same plain DNS. Null is returned only when newDefaultDNS throws. Because
     * buildDohUrl always produces an https URL, calls from connectTunnel always take the DoH
     * branch.
     */
    fun resolveDns(url: String): DefaultDNS? {
        try {
            if (url.isEmpty()) {
                Logger.debug(
                    "GoVpnAdapter",
                    "url is empty, setting default transport to 8.8.4.4,2001:4860:4860::8844"
                )
                return Intra.newDefaultDNS(
                    "DNS".toGostr(),
                    "8.8.4.4,2001:4860:4860::8844".toGostr(),
                    "".toGostr()
                )
            }

            return if (url.startsWith("http")) {
                val ipsStr = tunnelConfig.dnsIp
                Logger.debug("GoVpnAdapter", "Getting IPs for URL: $url, IPs: $ipsStr")
                Intra.newDefaultDNS(
                    "DNS-over-HTTPS".toGostr(),
                    url.toGostr(),
                    ipsStr.toGostr()
                )
            } else {
                Intra.newDefaultDNS(
                    "DNS".toGostr(),
                    "8.8.4.4,2001:4860:4860::8844".toGostr(),
                    "".toGostr()
                )
            }
        } catch (ex: Exception) {
            Logger.debug(
                "GoVpnAdapter",
                "Error getting BD DNS for URL: $url, Error: ${ex.message}"
            )
        }
        return null
    }

    private fun buildDohUrl(): String {
        var domain = tunnelConfig.domain
        if (domain.isEmpty()) {
            domain = "dns.provider.example"
        }

        val productId = tunnelConfig.productId
        val metadata = tunnelConfig.metadata
        val parental = tunnelConfig.parental
        val builder =
            Uri.Builder()
                .scheme("https")
                .authority(domain)
                .appendPath("dns-query")

        if (!TextUtils.isEmpty(productId)) {
            builder.appendQueryParameter("product_id", productId)
        }

        if (!TextUtils.isEmpty(metadata)) {
            builder.appendQueryParameter("metadata", metadata)
        }

        // feature_request is always present. ext_id2 and device_id can only be added when parental
        // is false, so a parental URL never carries them.
        builder.appendQueryParameter("feature_request", if (parental) "1" else "0")

        if (!parental) {
            val extId2 = tunnelConfig.extId2
            if (extId2.isNotEmpty()) {
                builder.appendQueryParameter("ext_id2", extId2)
            }

            val deviceId = tunnelConfig.deviceId
            if (deviceId.isNotEmpty()) {
                builder.appendQueryParameter("device_id", deviceId)
            }
        }
        Logger.debug("GoVpnAdapter", "DoHURL in WP Service=$builder")
        return builder.build().toString()
    }

    suspend fun clearCache() {
        // There is no connected check; the null-safe call skips the cache clear while tunnel is
        // null.
        try {
            tunnel?.clearCache()
        } catch (e: Exception) {
            Logger.error("GoVpnAdapter", "Error clearing cache=${e.message}")
        }
    }


    /**
     * Functions related to DoH transport
     */

    private fun logMissingDohTransport() {
        Logger.debug("GoVpnAdapter", "Cannot add DoH Transport. Tunnel is null")
    }

    fun addDohTransport() {
        // Copies the mutable field into a local so the non-null branch can pass a smart-cast
        // Tunnel to Intra.
        val tunnel = tunnel
        if (tunnel == null) {
            logMissingDohTransport()
        } else {
            var url: String? = null
            try {
                val ipsStr = tunnelConfig.dnsIp
                url = buildDohUrl()
                Intra.addDoHTransport(tunnel, "Preferred".toGostr(), url.toGostr(), ipsStr.toGostr())
            } catch (e: Exception) {
                // url is still null here if buildDohUrl threw before assignment.
                Logger.error("GoVpnAdapter", "connect-tunnel: doh failure, url: $url")
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    suspend fun updateDohUrl() {
        Logger.debug("FIRESTACK_LOG", "Updated Doh URL")
        val url: String = buildDohUrl()
        Logger.info("updateDohUrl getDoHUrl=$url")
        try {
            Intra.setSystemDNS(tunnel, url.toGostr())
        } catch (e: Exception) {
            Logger.error("updateDohUrl - exception: ${e.message}")
            disconnectTunnel()
        }
    }

    /**
     * The tunFd parameter shadows the property. The new descriptor goes to the tunnel, but this
     * object's tunFd property keeps the original. Returns false when the tunnel is not connected
     * or when the update throws.
     */
    suspend fun updateLink(tunFd: ParcelFileDescriptor, proto: Long): Boolean {
        if (!isTunnelConnected(tunnel)) {
            Logger.error("GoVpnAdapter", "updateLink: tunFd is null, returning")
            return false
        }
        return try {
            tunnel?.setLinkAndRoutes(tunFd.fd, 1500L, proto)
            true
        } catch (e: Exception) {
            Logger.error("GoVpnAdapter", "err update tun: ${e.message}")
            false
        }
    }

    companion object {
        @Suppress("TooGenericExceptionCaught")
        @Throws(InvalidTunnelConfigException::class)
        fun create(vpnService: FentaRelVPNService): VpnAdapter? {
            val tunFd = establishVpn(vpnService)
            return if (tunFd == null) {
                null
            } else {
                return try {
                    VpnAdapter(tunFd, vpnService)
                } catch (e: Exception) {
                    tunFd.close()
                    throw e
                }
            }
        }

        @Suppress("TooGenericExceptionCaught")
        private fun establishVpn(vpnService: FentaRelVPNService): ParcelFileDescriptor? {
            Logger.info("establishing VPN connection ...")
            return try {
                val builder = if (vpnService.underlyingNetworks == null) {
                    buildBasicBuilder(vpnService)
                } else {
                    buildRoutedBuilder(vpnService)
                }
                builder.establish()
            } catch (e: Exception) {
                Logger.error("GoVpnAdapter", "Error establishing vpn connection: ${e.message}")
                null
            }
        }

        private fun buildRoutedBuilder(vpnService: FentaRelVPNService): VpnService.Builder {
            val monitor = vpnService.getVpnControllerOrNull()
            // Falls back to the basic builder when there is no vpnController, since it is needed
            // to decide between IPv6 and IPv4.
            return if (monitor == null) {
                buildBasicBuilder(vpnService)
            } else {
                val underlyingNetworks = vpnService.underlyingNetworks
                val builder = vpnService.createVpnBuilder()
                val ipv6Preferred = monitor.isIpv6Available(underlyingNetworks)
                // When IPv6 is available the interface gets an IPv6 address, route and DNS server.
                // Otherwise it gets the IPv4 gateway /24 address and DNS server, the same setup as
                // the basic builder.
                if (ipv6Preferred) {
                    addIpv6Address(builder, TunnelNetwork.ipv6Address())
                    addRoute(builder, TunnelNetwork.ipv6Route())
                    builder.addDnsServer(TunnelNetwork.ipv6DnsServer())
                } else {
                    builder.addAddress(ServerRole.GATEWAY.make("10.111.222.%d"), 24)
                    builder.addDnsServer(ServerRole.DNS.make("10.111.222.%d"))
                }
                // A null config counts as DNS firewall mode here.
                val tunnelMode = vpnService.adapterConfig?.getTunnelMode() ?: TunnelMode.DNS_FIREWALL
                if (TunnelModeMapper.isDnsFirewall(tunnelMode)) {
                    if (ipv6Preferred) {
                        TunnelNetwork.routes().forEach { route -> addRoute(builder, route) }
                    }
                } else {
                    Logger.warn("GoVpnAdapter", "dns-only mode, allowFamily: v4: $ipv6Preferred")
                    if (ipv6Preferred) {
                        // allowFamily lets IPv4 traffic bypass the VPN. It is applied only in
                        // non-firewall mode with IPv6 preferred, where no IPv4 address was
                        // configured.
                        builder.allowFamily(OsConstants.AF_INET)
                    }
                }
                builder
            }
        }

        private fun buildBasicBuilder(vpnService: FentaRelVPNService): VpnService.Builder {
            val builder = vpnService.createVpnBuilder()
            builder.addAddress(ServerRole.GATEWAY.make("10.111.222.%d"), 24)
                .addDnsServer(ServerRole.DNS.make("10.111.222.%d"))
            val tunnelMode = vpnService.adapterConfig?.getTunnelMode() ?: TunnelMode.DNS_FIREWALL
            // Routes are added only in DNS firewall mode, as /32 host routes for the gateway, DNS
            // and router addresses. Only traffic to those three hosts enters the tunnel; in other
            // modes no route is added.
            if (TunnelModeMapper.isDnsFirewall(tunnelMode)) {
                builder.addRoute(ServerRole.GATEWAY.make("10.111.222.%d"), 32)
                    .addRoute(ServerRole.DNS.make("10.111.222.%d"), 32)
                    .addRoute(ServerRole.ROUTER.make("10.111.222.%d"), 32)
            }
            return builder
        }
    }
}
