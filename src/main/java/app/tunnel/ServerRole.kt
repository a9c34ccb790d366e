/*
 * Gives each server role a fixed number and builds a host name by putting that number into a
 * format template. The second form reads the result as an IP address and attaches a port.
 */
package app.tunnel

import inet.ipaddr.HostName
import inet.ipaddr.IPAddressString
import java.util.Locale

/**
 * Enum of available servers
 */
enum class ServerRole(
    private val value: Int
) {
    /**
     * Gateway server
     */
    GATEWAY(1),

    /**
     * Router server
     */
    ROUTER(2),

    /**
     * DNS server
     *
     */
    DNS(3);

    /**
     * Creates a hostname for the current type using the provided template
     *
     * @param template  format
     * @return          hostname
     */
    fun make(template: String): String {
        return HostName(String.format(Locale.ROOT, template, this.value)).toString()
    }

    /**
     * Creates a hostname for the current type using the provided template, together
     * with the provided port
     *
     * @param template  format
     * @param port      port
     * @return          hostname
     */
    fun make(template: String, port: Int): String {

        // The formatted text is parsed as an IP address, not as a host name, before the port is
        // joined to it.
        val ip = IPAddressString(String.format(Locale.ROOT, template, this.value))
        return HostName(ip.address, port).toString()
    }
}
