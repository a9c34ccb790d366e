/*
 * Enumerates the two tunnel modes, DNS and DNS_FIREWALL.
 */
package com.lantavia.webprotectiondns.sdk.commands

/* Tunnel mode type */

enum class TunnelMode {
    DNS,
    DNS_FIREWALL
}
