/*
 * Delegates connectivity checks to the Connection it was built with, so callers can swap the
 * check.
 */
package com.bd.android.shared.connectivity

import android.net.ConnectivityManager

class ConnectionManager(private val connection: Connection) {
    fun isConnected(connectivityManager: ConnectivityManager): Boolean {
        return connection.isConnected(connectivityManager)
    }
}
