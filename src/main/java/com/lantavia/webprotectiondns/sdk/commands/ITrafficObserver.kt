/*
 * Receives every connection the tunnel lets through (firewall / PCaaS mode).
 */
package com.lantavia.webprotectiondns.sdk.commands

interface ITrafficObserver {
    fun incomingTraffic(connectionInfo: ConnectionInfo)
}
