/*
 * A single connectivity check that takes the system ConnectivityManager to query.
 */
package com.bd.android.shared.connectivity

import android.net.ConnectivityManager

interface Connection {
    fun isConnected(connectivityManager: ConnectivityManager): Boolean
}
