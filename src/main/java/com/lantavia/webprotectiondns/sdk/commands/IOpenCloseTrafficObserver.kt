/*
 * Receives remote connections opening and closing, and the app running behind a destination.
 */
package com.lantavia.webprotectiondns.sdk.commands

interface IOpenCloseTrafficObserver {
    fun connectionOpen(remoteAddress: String, connectionMoment: Long)
    fun connectionClosed(remoteAddress: String, connectionMoment: Long)
    fun runningAppName(ipDestination: String, appName: String)
}
