/*
 * Finds which app owns a connection the tunnel sees, through
 * ConnectivityManager.getConnectionOwnerUid (Android 10 and later). Only TCP (6) and UDP (17) can be
 * looked up; any other protocol, an unparsable endpoint or a failed lookup gives -1.
 */
package net.telririx

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import logging.Logger
import java.net.InetAddress
import java.net.InetSocketAddress

class NetworkResolver(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun lookupUid(protocol: Int, srcIp: String?, srcPort: Int, dstIp: String?, dstPort: Int): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
        if (protocol != 6 && protocol != 17) return -1
        if (srcIp.isNullOrEmpty() || dstIp.isNullOrEmpty()) return -1
        return try {
            connectivityManager.getConnectionOwnerUid(
                protocol,
                InetSocketAddress(InetAddress.getByName(srcIp), srcPort),
                InetSocketAddress(InetAddress.getByName(dstIp), dstPort)
            )
        } catch (e: Exception) {
            Logger.warn("NetworkResolver", "cannot resolve uid for $srcIp:$srcPort -> $dstIp:$dstPort: ${e.message}")
            -1
        }
    }
}
