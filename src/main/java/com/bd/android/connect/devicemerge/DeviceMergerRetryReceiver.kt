/*
 * Handles a broadcast whose "payload" extra is a JSON string and triggers a device duplication
 * check from it, initializing DeviceMerger with the payload's app_id when needed.
 */
package com.bd.android.connect.devicemerge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils
import org.json.JSONException
import org.json.JSONObject

class DeviceMergerRetryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras
        val payload = extras?.getString("payload")
        if (payload != null) {
            try {
                val jsonPayload = JSONObject(payload)
                val appId = jsonPayload.getString("app_id")
                // Initialization must happen before getInstance, and it uses the app_id from the
                // payload.
                if (!DeviceMerger.isInitialized) {
                    DeviceMerger.init(context, appId)
                }
                val deviceMerger = DeviceMerger.getInstance()

                // Unless the payload marks a periodic check, further retries are disabled before
                // this check runs.
                if (!jsonPayload.optBoolean("periodic_check", false)) {
                    deviceMerger.disableRetry()
                }
                deviceMerger.checkDuplication(true)
                BDUtils.logDebugDebug(
                    "DeviceMergerRetryReceiver",
                    "Sent device duplication retry request"
                )

            } catch (e: JSONException) {
                // A malformed payload or a missing app_id throws JSONException, so only this error
                // is logged and no check is made.
                BDUtils.logDebugError(
                    "DeviceMergerRetryReceiver",
                    "onReceive Payload Error " + e.message
                )
            }
        } else {
            BDUtils.logDebugError("DeviceMergerRetryReceiver", "onReceive payload is null")
        }
    }

    companion object
}
