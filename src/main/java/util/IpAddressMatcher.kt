/*
 * Classifies IP address text from the tunnel and the network monitor. Text may carry a port
 * ("1.2.3.4:443", "[2001:db8::1]:443"); anything that is not an IP literal counts as neither valid,
 * private nor IPv6.
 */
package util

import inet.ipaddr.HostName
import java.net.Inet6Address
import java.net.InetAddress

object IpAddressMatcher {

    private fun parse(text: String?): InetAddress? {
        if (text.isNullOrEmpty()) return null
        return try {
            HostName(text).takeIf { it.isAddress }?.asAddress()?.toInetAddress()
        } catch (e: Exception) {
            null
        }
    }

    /** An IPv4 or IPv6 literal, with or without a port. */
    fun isValidAddress(text: String?): Boolean = parse(text) != null

    fun isIpv6Address(text: String?): Boolean = parse(text) is Inet6Address

    /**
     * Loopback, unspecified, link-local and private ranges (10/8, 172.16/12, 192.168/16, fec0::/10,
     * fc00::/7): addresses that never leave the device's own networks.
     */
    fun isPrivateAddress(text: String?): Boolean {
        val address = parse(text) ?: return false
        if (address.isLoopbackAddress || address.isAnyLocalAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress
        ) {
            return true
        }
        return address is Inet6Address && (address.address[0].toInt() and 0xFE) == 0xFC
    }
}
