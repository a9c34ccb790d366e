/*
 * Receives broadcasts whose "app_fields" extra holds a JSON string, parses it and passes the
 * wrapped payload to the subclass's onEvent. Parse failures and broadcasts with no extras are
 * logged and dropped, and onEvent is not called for them.
 */
package com.lantavia.evrovio.sdk.events

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import events.EventPayload
import logging.Logger
import org.json.JSONObject

abstract class ConnectPushHandler : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.extras?.also {
            val payload = try {
                // A missing field becomes an empty string, which JSONObject rejects, so it falls
                // into the catch.
                JSONObject(it.getString("app_fields") ?: "")
            } catch (e: Exception) {
                Logger.error("Error parsing event payload: ${e.message}")
                return
            }
            onEvent(EventPayload(payload))
            return
        }
        Logger.info("No extras received on Event")
    }

    abstract fun onEvent(event: EventPayload)
}
