/*
 * Reports which transports (Wi-Fi, cellular, Ethernet) back the device's default network, either
 * on demand or as a stream of updates. startListening registers a default-network callback and
 * sends every result through a main-looper handler, so listeners always run on the main thread.
 * Right after registering, it also posts a current snapshot. stopListening unregisters whatever
 * was registered and clears the fields, so it can be called more than once.
 */
package com.microsoft.clarity.bridges

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import network.NetworkType

class NetworkBridge(private val context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val handler = Handler(Looper.getMainLooper())

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var receiver: BroadcastReceiver? = null

    /**
     * With no internet capability the result is always [NONE]. Otherwise it has one entry per
     * matching transport: Wi-Fi plus cellular gives [WIFI, MOBILE], and an internet-capable
     * network with none of the three gives [OTHER].
     */
    private fun mapCapabilities(capabilities: NetworkCapabilities?): List<NetworkType> {
        if (capabilities == null || !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            )
        ) {
            return listOf(NetworkType.NONE)
        }

        val types = mutableListOf<NetworkType>()

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            types.add(NetworkType.WIFI)
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            types.add(NetworkType.MOBILE)
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            types.add(NetworkType.ETHERNET)
        }

        return if (types.isEmpty()) listOf(NetworkType.OTHER) else types
    }

    /**
     * Failures from the connectivity service are reported as [NONE] instead of being thrown to the
     * caller.
     */
    fun getActiveTypes(): List<NetworkType> {
        return try {
            val network = connectivityManager.activeNetwork ?: return listOf(NetworkType.NONE)
            val caps = connectivityManager.getNetworkCapabilities(network)
            mapCapabilities(caps)
        } catch (e: Throwable) {
            listOf(NetworkType.NONE)
        }
    }

    fun startListening(onChanged: (List<NetworkType>) -> Unit) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val caps = connectivityManager.getNetworkCapabilities(network)
                val types = mapCapabilities(caps)
                // Network callbacks arrive off the main thread, so the mapped list is posted to
                // the main-looper handler before onChanged runs.
                handler.post { onChanged(types) }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                val types = mapCapabilities(networkCapabilities)
                handler.post { onChanged(types) }
            }

            override fun onLost(network: Network) {
                // Re-read the active network shortly after the loss instead of reporting the lost one
                handler.postDelayed({
                    // If no other network became default within the 500 ms delay, this reports
                    // [NONE].
                    val active = getActiveTypes()
                    onChanged(active)
                }, 500)
            }
        }

        stopListening()
        connectivityManager.registerDefaultNetworkCallback(callback)
        networkCallback = callback

        // Posted, not called directly, so the first snapshot reaches the listener on the main
        // thread after startListening has returned.
        handler.post { onChanged(getActiveTypes()) }
    }

    fun stopListening() {
        networkCallback?.let {
            try {
                // Errors such as an already unregistered callback are ignored, so cleanup never
                // throws.
                connectivityManager.unregisterNetworkCallback(it)
            } catch (_: Throwable) {
            }
            networkCallback = null
        }

        receiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Throwable) {
            }
            receiver = null
        }
    }
}
