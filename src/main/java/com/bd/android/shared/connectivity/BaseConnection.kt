/*
 * Reports whether the device's currently active network has internet capability, with no active
 * network or no capabilities counted as not connected.
 */
package com.bd.android.shared.connectivity

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class BaseConnection : Connection {
    override fun isConnected(connectivityManager: ConnectivityManager): Boolean {
        val caps = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }
}
