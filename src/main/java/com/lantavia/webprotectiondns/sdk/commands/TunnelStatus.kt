/*
 * Enumerates tunnel states: OFF, ON and PAUSED, plus the transitional STARTING and STOPPING.
 */
package com.lantavia.webprotectiondns.sdk.commands

/* Tunnel status type */
enum class TunnelStatus {
    OFF,
    ON,
    PAUSED,
    STARTING,
    STOPPING,
}
