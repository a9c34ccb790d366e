/*
 * One connection seen by the tunnel: the owning app and the remote end it was opened to.
 */
package com.lantavia.webprotectiondns.sdk.commands

data class ConnectionInfo(
    val appName: String,
    val packageName: String,
    val uid: Int,
    val ipAddress: String,
    val port: Int,
    val protocol: Int,
    val domain: String?,
)
