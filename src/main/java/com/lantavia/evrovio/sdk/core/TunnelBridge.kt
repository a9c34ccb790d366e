/*
 * Lets one component ask another, through a registered listener, whether a tunnel may start. Each
 * query launches a coroutine on the Default dispatcher, calls the listener's suspending canStart
 * and passes the answer to the callback on that background thread, not the caller's. With no
 * listener registered the answer is true. Registering again replaces the previous listener.
 */
package com.lantavia.evrovio.sdk.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object TunnelBridge {

    private var wpBridgeListener: TunnelBridgeListener? = null
    private var vpnBridgeListener: TunnelBridgeListener? = null
    private var nccBridgeListener: TunnelBridgeListener? = null

    private val scope = CoroutineScope(Dispatchers.Default)

    fun setVPNListener(listener: TunnelBridgeListener) {
        vpnBridgeListener = listener
    }

    fun setWPListener(listener: TunnelBridgeListener) {
        wpBridgeListener = listener
    }

    fun setNCCListener(listener: TunnelBridgeListener) {
        nccBridgeListener = listener
    }

    fun disconnectFromVpnIfNecessary(result: (Boolean) -> Unit) {
        scope.launch {
            val drc = vpnBridgeListener?.canStart() ?: true
            result(drc)
        }
    }

    fun startVPN(result: (Boolean) -> Unit) {
        scope.launch {
            // Consults the WP listener, not the VPN one.
            val drc = wpBridgeListener?.canStart() ?: true
            result(drc)
        }
    }

    fun stopNCC(result: (Boolean) -> Unit) {
        scope.launch {
            val drc = nccBridgeListener?.canStart() ?: true
            result(drc)
        }
    }

    interface TunnelBridgeListener {
        suspend fun canStart(): Boolean
    }

}
