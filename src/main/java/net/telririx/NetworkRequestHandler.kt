/*
 * Tracks which networks with internet capability and no VPN transport are connected, and reports
 * them with per-address reachability entries to a listener. Messages posted to this Handler go
 * through handleMessage to one of three handlers, which all run in turn on the given looper's
 * thread, so the three private fields are read and written on that one thread. The two network
 * handlers take a snapshot with collectNetworks and compare it to the previous set. On a change or
 * a forced update, they rebuild the IPv4 and IPv6 entry sets and then notify the listener.
 * Reachability probes block the looper thread through runBlocking, and each probe waits up to the
 * fixed timeout.
 */
package net.telririx

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.system.OsConstants
import app.tunnel.ConnectionMonitor.HandlerObj
import app.tunnel.ConnectionMonitor.Listener
import app.tunnel.ConnectionMonitor.NetworkChangeEvent
import app.tunnel.ConnectionMonitor.NetworkEntry
import app.tunnel.ConnectionMonitor.NetworkLinkProperties
import com.google.common.collect.Sets
import logging.Logger
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import util.IpAddressMatcher
import java.util.LinkedHashSet

class NetworkRequestHandler(
    context: Context,
    looper: Looper,
    private val networkListener: Listener,
    private val connectivityManager: ConnectivityManager
) : Handler(looper) {
    /**
     * Last accepted snapshot, with the active network first when it qualified; each new snapshot
     * is compared against it.
     */
    private var connectedNetworks: LinkedHashSet<Network> = linkedSetOf()
    /**
     * Replaced wholesale by repopulateTrackedNetworks, but handleLinkProperties appends to it in
     * place.
     */
    private var ipv4Entries: MutableSet<NetworkEntry> = mutableSetOf()
    private var ipv6Entries: MutableSet<NetworkEntry> = mutableSetOf()

    /**
     * msg.obj is cast to the type the message kind expects, so a mismatched obj throws
     * ClassCastException; unknown what values are ignored.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MESSAGE_NETWORK_CHANGED -> handleNetworkChange(msg.obj as HandlerObj)
            MESSAGE_AVAILABLE_NETWORK -> handleAvailableNetworks(msg.obj as HandlerObj)
            MESSAGE_NETWORK_LINK_PROPERTIES -> handleLinkProperties(msg.obj as NetworkLinkProperties)
        }
    }

    private fun isHostReachable(network: Network, host: String): Boolean {
        return try {
            // Tags this thread's sockets with its thread id for TrafficStats; an id outside Int
            // range falls back to a fixed tag.
            TrafficStats.setThreadStatsTag(Thread.currentThread().id.clampToInt())
            // Resolving through the given network binds the probe to that network; any exception,
            // including a failed lookup, is logged and yields false.
            network.getByName(host).isReachable(REACHABILITY_TIMEOUT_MS)
        } catch (e: Exception) {
            Logger.warn("caught during isReachable: ${e.message}")
            false
        }
    }

    // Probes all hosts in parallel and takes the result of whichever answers first.
    private fun checkIpv4Reachability(network: Network): Boolean = runBlocking {
        coroutineScope {
            val deferredResults = probeCloudflareIpsV4.map { ip ->
                async { isHostReachable(network, ip) }
            }

            // Yields the value of the first deferred to complete, whether true or false, and the
            // remaining probes are then cancelled.
            val result = select<Boolean> {
                deferredResults.forEach { deferred ->
                    deferred.onAwait { it }
                }
            }
            coroutineContext.cancelChildren()
            result
        }
    }

    /**
     * IPv6 counterpart of checkIpv4Reachability, using the same first-result selection over the
     * IPv6 host list.
     */
    private fun checkIpv6Reachability(network: Network): Boolean = runBlocking {
        coroutineScope {
            val deferredResults = probeCloudflareIpsV6.map { ip ->
                async { isHostReachable(network, ip) }
            }

            val result = select<Boolean> {
                deferredResults.forEach { deferred ->
                    deferred.onAwait { it }
                }
            }
            coroutineContext.cancelChildren()
            result
        }
    }


    /**
     * Only networks whose capabilities report internet and no VPN are kept. For example, with the
     * active Wi-Fi network and a cellular network, and includeAllNetworks true, the result is
     * Wi-Fi first, then cellular.
     */
    private fun collectNetworks(
        activeNetwork: Network?,
        includeAllNetworks: Boolean = false
    ): LinkedHashSet<Network> {
        val resolved = linkedSetOf<Network>()

        // If capabilities are unavailable, both checks return null, the == comparisons fail, and
        // the network is excluded.
        activeNetwork?.let { candidate ->
            if (hasInternetCapability(candidate) == true && hasVpnTransport(candidate) == false) {
                resolved.add(candidate)
            }
        }

        if (includeAllNetworks) {
            connectivityManager.allNetworks.forEach { candidate ->
                if (activeNetwork == null || candidate.networkHandle != activeNetwork.networkHandle) {
                    if (hasInternetCapability(candidate) == true && hasVpnTransport(candidate) == false) {
                        resolved.add(candidate)
                    }
                }
            }
        }
        return resolved
    }

    private fun hasInternetCapability(network: Network?): Boolean? {
        return capabilitiesOf(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun hasVpnTransport(network: Network?): Boolean? {
        return capabilitiesOf(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun capabilitiesOf(network: Network?): NetworkCapabilities? {
        return try {
            connectivityManager.getNetworkCapabilities(network)
        } catch (_: SecurityException) {
            null
        }
    }

    /**
     * Considers only the active network, so the set holds at most one entry.
     */
    private fun handleNetworkChange(handlerObj: HandlerObj) {
        val activeNetwork = connectivityManager.activeNetwork
        val activeCapabilities = capabilitiesOf(activeNetwork)
        val activeIsMetered: Boolean = isActiveNetworkMetered()
        val newNetworks = collectNetworks(activeNetwork)
        val isNewNetwork = hasNetworkChanged(connectedNetworks, newNetworks)
        // The label only feeds the log line; VPN is tested first, so a VPN over Wi-Fi logs as VPN.
        val allowedNetworks = when {
            activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
            activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
            activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Cellular"
            else -> "Unknown"
        }

        Logger.info("Connected network: $allowedNetworks, Is new network? $isNewNetwork, is force update? ${handlerObj.isForceUpdate()}, is auto? ${handlerObj.isAuto()}")
        // With no change and no forced update, nothing is stored and the listener is not called.
        if (isNewNetwork || handlerObj.isForceUpdate()) {

            connectedNetworks = newNetworks

            repopulateTrackedNetworks(handlerObj.isAuto(), connectedNetworks)
            notifyListener(false,activeIsMetered)
        }
    }

    private fun handleAvailableNetworks(handlerObj: HandlerObj) {
        val activeNetwork = connectivityManager.activeNetwork
        val activeIsMetered: Boolean = isActiveNetworkMetered()
        // Unlike handleNetworkChange, every qualifying network is collected, not just the active
        // one.
        val newNetworks = collectNetworks(activeNetwork, true)
        val isNew = hasNetworkChanged(connectedNetworks, newNetworks)
        Logger.info(
            "process message MESSAGE_AVAILABLE_NETWORK, $connectedNetworks,$newNetworks. isNewNetwork: $isNew, " +
                    "force update is ${handlerObj.isForceUpdate()}, is auto? ${handlerObj.isAuto()}"
        )

        if (isNew || handlerObj.isForceUpdate()) {
            connectedNetworks = newNetworks
            repopulateTrackedNetworks(handlerObj.isAuto(), connectedNetworks)
            notifyListener(true,activeIsMetered)
        }
    }

    private fun handleLinkProperties(networkLinkProperties: NetworkLinkProperties) {
        val networkProperties = networkLinkProperties.properties()
        val network = networkLinkProperties.network()
        val allAddresses: Boolean = networkLinkProperties.includeAllAddresses()
        // Null capabilities pass this guard, because the checks compare against false and true
        // rather than requiring true.
        if (hasInternetCapability(network) == false || hasVpnTransport(
                network
            ) == true
        ) {
            return
        }

        // Adds to the current entry sets without clearing them and does not notify the listener.
        networkProperties.linkAddresses.forEach { address ->
            if (allAddresses || address.scope == OsConstants.RT_SCOPE_UNIVERSE) {
                // A null host address becomes an empty string, which the matcher then classifies.
                val ipAddress = address.address.hostAddress?.toString() ?: ""
                val isIpv6 = IpAddressMatcher.isIpv6Address(ipAddress)

                if (isIpv6) {
                    val reachable =
                        if (allAddresses) checkIpv6Reachability(network) else true
                    ipv6Entries.add(NetworkEntry(network, reachable))
                } else {
                    val reachable =
                        if (allAddresses) checkIpv4Reachability(network) else true
                    ipv4Entries.add(NetworkEntry(network, reachable))
                }
            }
        }
    }
    /**
     * The event's fourth argument is the inverse of allAddress, so handleNetworkChange sends true
     * and handleAvailableNetworks sends false.
     */
    private fun notifyListener(allAddress: Boolean, activeIsMetered: Boolean) {
        Logger.info("inform listener on network change: ${connectedNetworks.size}, is all network: $allAddress")
        // An empty snapshot, for example when the active network is a VPN, triggers onNoNetworks
        // instead of an event.
        if (connectedNetworks.isNotEmpty()) {
            val updateEvent = NetworkChangeEvent(
                connectedNetworks,
                ipv4Entries,
                ipv6Entries,
                !allAddress,activeIsMetered,
                SystemClock.elapsedRealtime(),
            )
            networkListener.onNetworkConnected(updateEvent)
        } else {
            networkListener.onNetworkDisconnected()
        }
    }

    private fun repopulateTrackedNetworks(
        isAuto: Boolean,
        networkIcmpProperties: LinkedHashSet<Network>,
    ) {
        // The new sets are built locally and swapped in at the end, so the fields never hold a
        // half-built result.
        val ipv6 = mutableSetOf<NetworkEntry>()
        val ipv4 = mutableSetOf<NetworkEntry>()
        networkIcmpProperties.forEach { network ->
            val networkProperties = connectivityManager.getLinkProperties(network)
            // Networks without link properties contribute no entries but stay in
            // connectedNetworks.
            if (networkProperties == null) return@forEach

            networkProperties.linkAddresses.forEach { address ->
                if (isAuto || address.scope == OsConstants.RT_SCOPE_UNIVERSE) {
                    val ipAddress = address.address.hostAddress?.toString() ?: ""
                    val isIpv6 = IpAddressMatcher.isIpv6Address(ipAddress)

                    if (isIpv6) {
                        val reachable =
                            if (isAuto) checkIpv6Reachability(network) else true
                        ipv6.add(NetworkEntry(network,reachable))
                    } else {
                        val reachable =
                            if (isAuto) checkIpv4Reachability(network) else true
                        ipv4.add(NetworkEntry(network,reachable))
                    }
                }
            }
        }
        ipv6Entries = ipv6
        ipv4Entries = ipv4
        Logger.debug("repopulate tracked network for IPv6: $ipv6Entries, Ipv4: $ipv4Entries")
    }

    private fun isActiveNetworkMetered(): Boolean {
        return connectivityManager.isActiveNetworkMetered
    }

    companion object {
        const val MESSAGE_NETWORK_CHANGED = 1
        const val MESSAGE_AVAILABLE_NETWORK = 2
        const val MESSAGE_NETWORK_LINK_PROPERTIES = 3
        private const val REACHABILITY_TIMEOUT_MS = 1000

        // --- Helpers ---
        private fun Long.clampToInt(): Int =
            if (this in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) this.toInt() else 10_000

        /**
         * Order is ignored, so {A,B} against {B,A} gives an empty difference and false, while {A}
         * against {A,C} gives {C} and true.
         */
        private fun hasNetworkChanged(oldSet: LinkedHashSet<Network>, newSet: LinkedHashSet<Network>): Boolean {
            val changes = Sets.symmetricDifference(oldSet, newSet)
            return changes.isNotEmpty()
        }

        /**
         * Fixed literal hosts for the IPv4 probe; the first probe to finish decides the result.
         */
        private val probeCloudflareIpsV4 = listOf(
            "216.239.32.27",
            "104.16.132.229",
            "44.235.246.155"
        )

        private val probeCloudflareIpsV6 = listOf(
            "2001:4860:4802:32::1b",
            "2606:4700::6810:84e5",
            "2606:4700:3033::ac43:a21b"
        )
    }

}
