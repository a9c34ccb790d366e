/*
 * Broadcast receiver that ignores the intent's contents and, on every broadcast, re-reads the
 * bridge's active network types and passes them straight to onChanged.
 */
package com.microsoft.clarity.bridges

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import network.NetworkType

class NetworkChangeReceiver(
    private val bridge: NetworkBridge,
    private val onChanged: (List<NetworkType>) -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val active = bridge.getActiveTypes()
        onChanged(active)
    }
}
