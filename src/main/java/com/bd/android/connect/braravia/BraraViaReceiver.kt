/*
 * Handles a broadcast that asks for JWT settings. If ConnectLoginManager is ready, it reads the
 * app id, the partner id and the skip-JWT flag from it, passes them to BraraVia.initialize, and
 * then calls transitionToJwt. Any other action is only logged as an error.
 */
package com.bd.android.connect.braravia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils
import connect.login.ConnectLoginManager
import braravia.BraraVia

class BraraViaReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        BDUtils.logDebugDebug(TAG, "received action=$action")

        if (action == "com.lantavia.connect.jwt.settings.request") {
            // Returns without doing anything until the manager is initialized, because every value
            // below is read from its instance.
            if (!ConnectLoginManager.isInitialized()) {
                BDUtils.logDebugDebug(TAG, "ConnectLoginManager not initialized")
                return
            }
            val appId = ConnectLoginManager.getInstance().appId
            val partnerId = ConnectLoginManager.getInstance().partnerId

            BraraVia.initialize(
                    context, appId, partnerId,
                    ConnectLoginManager.getInstance().isSkipJwt()
                )
            // The transition runs only after initialize has received the ids and the skip flag, so
            // that order must be kept.
            BraraVia.sendBraraViaRequest()

            BDUtils.logDebugDebug(TAG, "JWT settings request sent")
        }

        else {
            BDUtils.logDebugError(TAG, "unknown action received, check the code")
        }
    }

    companion object {
        private val TAG = BraraViaReceiver::class.java.simpleName
    }
}
