/*
 * Receives the daily ping broadcast and sends a ping tagged with ConnectLoginManager's app id. It
 * sends only when a user is logged in and the manager is initialized. A null context, a null
 * intent or any other action is logged and ignored.
 */
package com.bd.android.connect.ping

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils
import connect.login.ConnectLoginManager
import connect.login.ConnectSessionState
import ping.PingSender

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            BDUtils.logDebugError(TAG, "context is null")
            return
        }
        if (intent == null) {
            BDUtils.logDebugError(TAG, "intent is null")
            return
        }

        val action = intent.action
        BDUtils.logDebugInfo(TAG, "received action=$action")

        if (action == "com.lantavia.connect.daily.ping") {
            // Login state is checked before the manager, so a logged-out user returns before
            // ConnectLoginManager is touched at all.
            if (!ConnectSessionState.isUserLoggedIn()) {
                BDUtils.logDebugInfo(TAG, "user is not loggedIn -> return")
                return
            }
            if (!ConnectLoginManager.isInitialized()) {
                BDUtils.logDebugInfo(TAG, "ConnectLoginManager is not initialized -> return")
                return
            }

            PingSender.sendPing(context, ConnectLoginManager.getInstance().appId)
        }

        else {
            BDUtils.logDebugError(TAG, "unknown action received, check the code")
        }
    }

    companion object {
        /**
         * The tag is a fixed string rather than the class name, so these log lines appear under
         * ConnectPingReceiver.
         */
        private val TAG = "ConnectPingReceiver"
    }
}
