/*
 * Receives FCM data messages and token refreshes. Refreshes from onNewToken or
 * PushReceiver.detectFcmChanges go through handleRefreshedToken, which compares the new token with
 * the stored one. On a change it resets the registration state, stores the token, notifies
 * PushManager if that is initialized, and tracks an analytics event. Each incoming data payload
 * goes to the dispatcher, then is routed by its keys: "content" is parsed and dispatched as a
 * connect push, while "alert" plus "message" is parsed and broadcast as a CometChat push.
 */
package com.bd.android.connect.push

import android.content.Context
import com.bd.android.shared.BDUtils
import com.bd.android.shared.logging.FileLogging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONException
import org.json.JSONObject
import push.PushManager
import push.PushUtils
import app.events2.EventsManager
import analytics.AnalyticsEvent

class PushService : FirebaseMessagingService() {

	companion object {

        fun handleRefreshedToken(newToken: String, context: Context, source: String) {
            BDUtils.logDebugInfo(PushConstants.TAG, "==== START Refreshed FCM token ====")

            val tokenStore = PushTokenStore.getInstance(context)

            val oldToken = tokenStore.getToken()
            // Any difference counts as a change, so an identical token leaves the registration
            // state and the handler untouched.
            val changed: Boolean = newToken != oldToken

            BDUtils.logDebugDebug(PushConstants.TAG, "Old token: ->$oldToken<-")
            BDUtils.logDebugDebug(PushConstants.TAG, "New token: ->$newToken<-")

            if (changed) {
                BDUtils.logDebugDebug(PushConstants.TAG, "The new FCM token is different from the old one. " +
                        "Updating it...")
                // The reset and the store happen before onTokenChanged, so the store already holds
                // the new token and not_set when the handler is notified.
                tokenStore.setRegistrationState("not_set")

                // set the new token to be used
                tokenStore.setToken(newToken)

                val pushHandler = getPushHandler()
                pushHandler?.onTokenChanged()

                // changed is always true on this path. source is "on_new_token" or "scheduler" for
                // the callers in this code.
                EventsManager.trackEvent(AnalyticsEvent("m_push_token_changed", mapOf("source" to source, "changed" to changed)))
            } else {
                BDUtils.logDebugDebug(PushConstants.TAG, "The new FCM token is the same as the old one. " +
                        "Nothing to do here!")
            }
            BDUtils.logDebugInfo(PushConstants.TAG, "==== END Refreshed FCM token ====")
        }

        /**
         * Returns null instead of initializing PushManager, so a refresh before init only updates
         * the token store.
         */
        fun getPushHandler(): PushManager? {
            if (PushManager.isInitialized())
                return PushManager.getInstance()
            return null
        }
    }

	override fun onMessageReceived(remoteMessage: RemoteMessage) {

		val data = remoteMessage.data
		if (data.isNotEmpty()) {
            BDUtils.logDebugDebug(PushConstants.TAG, "Message data payload: $data")
			// Every non-empty payload reaches the dispatcher, when one is set, before the key
			// checks below.
			PushManager.getDispatcher()?.onPushReceived(data.toString(), this)

            // connect push
            if (data.containsKey("content")) {

                try {
                    // A content value that is not valid JSON throws JSONException, which is
                    // logged, and nothing is dispatched.
                    val contentPayload = data["content"] as String?
                    BDUtils.logDebugDebug(PushConstants.TAG, "Connect push - content = $contentPayload")

                    if (contentPayload != null) {
                        val pushObject = JSONObject(contentPayload)

                        // eventName is null only when app_fields is absent. A missing event yields
                        // an empty string from optString, which is still logged to file.
                        val eventName = pushObject.optJSONObject("app_fields")?.optString("event")
                        if (eventName != null) {
                            FileLogging.logToFile("Received push: $eventName")
                        }
                        PushUtils.dispatchIncomingPush(this, pushObject)
                    }
                } catch (e: JSONException) {
                    BDUtils.logDebugDebug(PushConstants.TAG, "Error getting content payload")
                }
            }

            // CometChat push
            else if (data.containsKey("alert") && data.containsKey("message")) {

                // Reached only when there is no "content" key, and both "alert" and "message" must
                // be present.
                try {
                    val messagePayload = data["message"] as String?
                    BDUtils.logDebugDebug(PushConstants.TAG, "CometChat push - content = $messagePayload")

                    if (messagePayload != null) {
                        val pushObject = JSONObject(messagePayload)
                        PushUtils.broadcastCometChatPush(this, pushObject)
                    }
                } catch (e: JSONException) {
                    BDUtils.logDebugDebug(PushConstants.TAG, "Error getting message payload")
                }
            }
		}
	}

	override fun onNewToken(token: String) {
		// "on_new_token" marks this path in the analytics event.
		handleRefreshedToken(token, applicationContext, "on_new_token")
	}
}
