/*
 * Turns system network callbacks into a cold Flow of connected or disconnected values. Each
 * collector first gets a snapshot from BaseConnection via ConnectionManager, then true or false as
 * Wi-Fi networks appear and go. The callback is registered when collection starts and unregistered
 * when the collector cancels. A failed registration is logged and reported, and the flow still
 * stays open with only its first value.
 */
package com.bd.android.shared.connectivity

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

private const val TAG = "NetworkMonitor"
internal class NetworkMonitor constructor (
    private val connectivityManager: ConnectivityManager,
) {
    private val connectionManager = ConnectionManager(BaseConnection())

    /**
     * Every collection builds its own callback and registration; trySend does not suspend, and its
     * result is ignored, so a value that cannot be buffered is dropped.
     */
    val isConnected: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                BDUtils.logDebugDebug(TAG,"onAvailable emit")
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
                BDUtils.logDebugDebug(TAG,"onLost emit")
                super.onLost(network)
            }
        }
        // Only Wi-Fi networks fire the callbacks, while the first emitted value counts any active
        // network that has internet capability.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        // Sent before registering so collectors get a current value even if no callback ever
        // fires.
        trySend(connectionManager.isConnected(connectivityManager))
        // Tracks whether registration succeeded, because unregistering a callback that was never
        // registered throws IllegalArgumentException.
        var registered = false
        try {
            connectivityManager.registerNetworkCallback(request, callback)
            registered = true
        } catch (e: RuntimeException) {
            BDUtils.logDebugError(TAG,"Could not register network callback: ${e.message}")
            SharedUtils.getCrashReporter()?.log("Could not register connectivity callback on Android ${Build.VERSION.SDK_INT} in NetworkMonitor: ${e.message}")
            SharedUtils.getCrashReporter()?.report(e)
        }
        awaitClose {
            BDUtils.logDebugDebug(TAG,"awaitClose called")
            if (registered) {
                registered = false
                connectivityManager.unregisterNetworkCallback(callback)
            }
        }
    }
}
