/*
 * The device's Wi-Fi as a flow of states: whether Wi-Fi is on, whether the device is connected
 * through it, and the BSSID of the access point it is connected to. A state is sent at once and
 * again whenever Wi-Fi is switched or a Wi-Fi network comes or goes.
 */
package wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class WifiStateMonitor private constructor(private val context: Context) {

    class State(private val enabled: Boolean, private val connected: Boolean, private val bssid: String?) {
        fun isEnabled(): Boolean = enabled
        fun isConnected(): Boolean = connected
        fun getBssid(): String = bssid.orEmpty()
    }

    @Suppress("DEPRECATION")
    private fun current(): State {
        val wifiManager = context.getSystemService(WifiManager::class.java)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val enabled = wifiManager?.isWifiEnabled == true
        val capabilities = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
        val connected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val bssid = if (connected) wifiManager?.connectionInfo?.bssid else null
        return State(enabled, connected, bssid)
    }

    val states: Flow<State> = callbackFlow {
        trySend(current())
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(current())
            }

            override fun onLost(network: Network) {
                trySend(current())
            }
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                trySend(current())
            }
        }
        connectivity?.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback
        )
        context.registerReceiver(receiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
        awaitClose {
            connectivity?.unregisterNetworkCallback(callback)
            context.unregisterReceiver(receiver)
        }
    }

    companion object {
        fun get(context: Context): WifiStateMonitor = WifiStateMonitor(context.applicationContext)
    }
}
