/*
 * Addresses of the tunnel's own network, from the same templates as the IPv4 setup
 * (10.111.222.%d) and the IPv6 DNS address of VpnBridge (fd66:f83a:c650::%d): the gateway is the
 * interface address, the DNS role the resolver the apps are given. addIpv6Address and addRoute put
 * an address or route on a VPN builder.
 */
package network

import android.net.VpnService
import app.tunnel.ServerRole

object TunnelNetwork {
    private const val IPV4_TEMPLATE = "10.111.222.%d"
    private const val IPV6_TEMPLATE = "fd66:f83a:c650::%d"

    /** An address with its prefix length. */
    data class Route(val address: String, val prefixLength: Int)

    /** The tunnel's IPv4 address the engine answers DNS on. */
    fun ipv4Address(): String = ServerRole.DNS.make(IPV4_TEMPLATE)

    fun ipv6Address(): Route = Route(ServerRole.GATEWAY.make(IPV6_TEMPLATE), 120)

    /** The tunnel's IPv6 network. */
    fun ipv6Route(): Route = Route(ServerRole.GATEWAY.make(IPV6_TEMPLATE).substringBeforeLast(":") + ":0", 120)

    fun ipv6DnsServer(): String = ServerRole.DNS.make(IPV6_TEMPLATE)

    /** Host routes of the gateway, DNS and router addresses, as the IPv4 firewall setup adds. */
    fun routes(): List<Route> = listOf(ServerRole.GATEWAY, ServerRole.DNS, ServerRole.ROUTER)
        .map { Route(it.make(IPV6_TEMPLATE), 128) }
}

fun addIpv6Address(builder: VpnService.Builder, address: TunnelNetwork.Route): VpnService.Builder =
    builder.addAddress(address.address, address.prefixLength)

fun addRoute(builder: VpnService.Builder, route: TunnelNetwork.Route): VpnService.Builder =
    builder.addRoute(route.address, route.prefixLength)
