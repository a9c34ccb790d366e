/*
 * Watches the device's networks for the VPN service. start() registers a default-network callback
 * on ConnectivityManager and hands every change to a NetworkRequestHandler on its own thread,
 * which works out the connected non-VPN networks with their per-family entries and reports them
 * to the listener (onNetworkConnected with a NetworkChangeEvent, or onNetworkDisconnected when
 * none is left). The first message after start is forced, so the listener hears the current state
 * at once. stop() unregisters the callback and ends the thread.
 */
package app.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.HandlerThread
import logging.Logger
import net.telririx.NetworkRequestHandler

class ConnectionMonitor(context: Context, private val listener: Listener) {

    interface Listener {
        fun onNetworkConnected(networks: NetworkChangeEvent)
        fun onNetworkDisconnected()
    }

    /** What a message to the handler asks: a forced report, and whether to probe reachability. */
    class HandlerObj(private val forceUpdate: Boolean, private val auto: Boolean) {
        fun isForceUpdate(): Boolean = forceUpdate
        fun isAuto(): Boolean = auto
    }

    class NetworkLinkProperties(
        private val network: Network,
        private val properties: LinkProperties,
        private val includeAllAddresses: Boolean
    ) {
        fun network(): Network = network
        fun properties(): LinkProperties = properties
        fun includeAllAddresses(): Boolean = includeAllAddresses
    }

    /** One address family of a network, and whether it was found reachable. */
    data class NetworkEntry(private val network: Network, val isReachable: Boolean) {
        fun network(): Network = network
    }

    /**
     * The connected networks (active first), their IPv4 (TCP-bindable) and IPv6 (ICMP-probed)
     * entries, whether the VPN should just follow the active network, whether that is metered, and
     * when this was seen (elapsed realtime).
     */
    class NetworkChangeEvent(
        private val networks: Set<Network>,
        private val ipv4Entries: Set<NetworkEntry>,
        private val ipv6Entries: Set<NetworkEntry>,
        private val useActive: Boolean,
        val isActiveMetered: Boolean,
        val timestamp: Long
    ) {
        fun networks(): Set<Network> = networks
        fun tcpEntries(): Set<NetworkEntry> = ipv4Entries
        fun icmpEntries(): Set<NetworkEntry> = ipv6Entries
        fun useActive(): Boolean = useActive

        override fun toString(): String =
            "NetworkChangeEvent(networks=$networks, ipv4=$ipv4Entries, ipv6=$ipv6Entries, useActive=$useActive)"
    }

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var thread: HandlerThread? = null
    private var handler: NetworkRequestHandler? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = post(NetworkRequestHandler.MESSAGE_NETWORK_CHANGED, HandlerObj(false, false))
        override fun onLost(network: Network) = post(NetworkRequestHandler.MESSAGE_NETWORK_CHANGED, HandlerObj(false, false))
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
            post(NetworkRequestHandler.MESSAGE_NETWORK_CHANGED, HandlerObj(false, false))
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
            post(NetworkRequestHandler.MESSAGE_NETWORK_LINK_PROPERTIES, NetworkLinkProperties(network, linkProperties, false))
    }

    private fun post(what: Int, obj: Any) {
        handler?.let { it.sendMessage(it.obtainMessage(what, obj)) }
    }

    @Synchronized
    fun start() {
        if (thread != null) return
        val t = HandlerThread("ConnectionMonitor").also { it.start() }
        thread = t
        handler = NetworkRequestHandler(appContext, t.looper, listener, connectivityManager)
        post(NetworkRequestHandler.MESSAGE_NETWORK_CHANGED, HandlerObj(true, false))
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            Logger.error("ConnectionMonitor", "cannot register network callback: ${e.message}")
        }
    }

    @Synchronized
    fun stop() {
        val t = thread ?: return
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            Logger.warn("ConnectionMonitor", "unregister network callback: ${e.message}")
        }
        handler?.removeCallbacksAndMessages(null)
        handler = null
        t.quitSafely()
        thread = null
    }

    /** IPv6 is used when the last event has a reachable IPv6 entry. */
    fun isIpv6Available(event: NetworkChangeEvent?): Boolean =
        event?.icmpEntries()?.any { it.isReachable } == true

    private val appContext: Context = context.applicationContext
}
