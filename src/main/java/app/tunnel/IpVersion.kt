/*
 * IP families the tunnel link carries; value() is the protocol number handed to the tunnel's
 * setLinkAndRoutes.
 */
package app.tunnel

enum class IpVersion(val id: Int) {
    IPv4(0),
    IPv6(1),
    IPv46(2);

    fun value(): Long = id.toLong()
}
