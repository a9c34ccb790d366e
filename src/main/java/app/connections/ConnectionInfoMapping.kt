/*
 * Converts an SDK ConnectionInfo into ConnectionData field by field, leaving timestamp at its
 * default of 0.
 */
package app.connections

import com.lantavia.webprotectiondns.sdk.commands.ConnectionInfo

fun ConnectionInfo.toConnectionData() =
    ConnectionData(
        ip = ipAddress,
        packageName = packageName,
        appName = appName,
        port = port,
        protocol = protocol,
        domain = domain,
    )
