/*
 * Carries out push actions delivered as broadcasts, such as those built by PushAlarmsWorker. It
 * first makes sure PushManager is initialized, then acts on the action: it registers a sender,
 * unregisters a topic, registers a topic with an FCM token, or checks whether the FCM token
 * changed. A branch whose required extras are missing returns silently. A destination string that
 * is not valid JSON is passed on as null instead of stopping the call.
 */
package com.bd.android.connect.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import push.PushManager

class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {

        if (context == null || intent == null) return
        // Intents without an action are dropped before anything else is read.
        val action: String = intent.action ?: return
        BDUtils.logDebugDebug(TAG, "connect.push.PushReceiver onReceive action: $action")
        val sender = intent.getStringExtra("INTENT_EXTRAS_SENDER")

        // Initialization uses the application context and happens before any branch, so every
        // getInstance call below finds a ready manager.
        if (!PushManager.isInitialized()) {
            PushManager.init(context.applicationContext)
        }

        when (action) {
            "com.lantavia.fcm.intent.REGISTRATION" -> {
	            if (sender == null ) {
		            return
	            }
	            PushManager.getInstance().registerSender(sender, null, null)
            }

            "com.lantavia.push.intent.UNREGISTER" -> {
                val appId = intent.getStringExtra("app_id")
                val topic = intent.getStringExtra("push_topic")
                val destDetailsString = intent.getStringExtra("connect_destination")
                // destDetails is null both when the extra is absent and when it fails to parse.
                val destDetails = try { destDetailsString?.let { JSONObject(it) } } catch (e: JSONException) { null }

                // appId, sender and topic are required for unregistering, while the destination is
                // optional.
                if (appId == null || sender == null || topic == null) return

                val pushManager = PushManager.getInstance()
                pushManager.unregister(sender, appId, topic, destDetails, null)
            }

            "com.lantavia.fcm.intent.SEND" -> {
                val token = intent.getStringExtra("google_token")
                val topic = intent.getStringExtra("push_topic")
                val appId = intent.getStringExtra("app_id")
                val destDetailsString = intent.getStringExtra("connect_destination")
                val destDetails = try { destDetailsString?.let { JSONObject(it) } } catch (e: JSONException) { null }

                // Registering also requires the FCM token passed by PushAlarmsWorker as
                // google_token.
                if (appId == null || token == null || sender == null || topic == null) {
                    return
                }

                val pushManager = PushManager.getInstance()
                pushManager.register(sender, token, appId, topic, destDetails, null)
            }

            "com.lantavia.push.intent.CHECK_FOR_NEW_TOKEN" -> {
                val appContext = context.applicationContext
                // "scheduler" becomes the source recorded in the analytics event if the token
                // turns out to have changed.
                detectFcmChanges(appContext, "scheduler")
            }
        }
    }

    companion object {
        val TAG: String = PushReceiver::class.java.simpleName

        fun detectFcmChanges(context: Context, source: String) {

            // A fresh IO scope is created on every call and not kept. The coroutine only attaches
            // a listener to the token Task, and that listener runs on the Task's callback thread,
            // which by default is the main thread.
            val defaultCoroutineScope = CoroutineScope(Dispatchers.IO)
            defaultCoroutineScope.launch {
                FirebaseMessaging.getInstance().token.addOnCompleteListener {
                    if (it.isSuccessful) {
                        BDUtils.logDebugDebug(TAG, "Successfully obtained FCM token after init! " +
                                "Will check if another register is required!")
                        // it.result is the current FCM token, and handleRefreshedToken decides
                        // whether it differs from the stored one.
                        PushService.handleRefreshedToken(it.result, context, source)
                    } else {
                        BDUtils.logDebugDebug(TAG, "Error obtaining FCM token after init!")
                    }
                }
            }
        }
    }
}
