/*
 * Network checks for work that should wait for an unmetered network (e.g. log upload on Wi-Fi).
 */
package com.bd.android.shared.connectivity

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityUtils {

    /**
     * True when the active network has internet and is not metered.
     */
    @JvmStatic
    fun isConnectedToUnmeteredNetwork(context: Context): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return BaseConnection().isConnected(connectivityManager) && !connectivityManager.isActiveNetworkMetered
    }
}
