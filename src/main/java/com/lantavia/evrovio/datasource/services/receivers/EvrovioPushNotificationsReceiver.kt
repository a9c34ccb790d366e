/*
 * Receives push notification broadcasts sent through LocalBroadcastManager and hands their extras
 * bundle to a PushNotificationHandler. register stores the handler, then extends a shared
 * IntentFilter with the data scheme and authorities from PushReceiverConfig before registering the
 * receiver. register must therefore run before any push can arrive here. onReceive forwards an
 * intent only when the context is present, the action is non-empty and matches, and extras exist.
 */
package com.lantavia.evrovio.datasource.services.receivers

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lantavia.evrovio.model.push.receiver.PushReceiverConfig
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import notifications3.PushNotificationHandler

class EvrovioPushNotificationsReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Held in the companion, so every instance and every register call add their scheme and
         * authorities to the same filter object.
         */
        val pushIntentFilter = IntentFilter("com.lantavia.fcm.intent.RECEIVE")
    }

    private var pushHandler: PushNotificationHandler? = null

    var registered = false
        private set

    fun isRegistered(): Boolean = registered

    @SuppressLint("WrongConstant")
    fun register(applicationContext: Context, pushReceiverConfig: PushReceiverConfig, pushHandler: PushNotificationHandler?) {
        if (!registered) {
            this.pushHandler = pushHandler
            pushIntentFilter.addDataScheme(pushReceiverConfig.intentFilterDataSchema)
            // Authorities with a null or empty host are skipped, and the port is passed as given.
            pushReceiverConfig.intentFilterDataAuthorities.forEach {
                if (!it.host.isNullOrEmpty()) {
                    pushIntentFilter.addDataAuthority(it.host, it.port)
                }
            }
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(this, pushIntentFilter)
            registered = true
            DebugLogger.d(PLUGIN_TAG, "Registered push notifications broadcast receiver with config: $pushReceiverConfig")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        DebugLogger.i(PLUGIN_TAG, "onReceive - intent action received - action: ${intent?.action}: extra:${intent?.extras}")
        if (context != null && intent != null && !intent.action.isNullOrEmpty() && intent.extras != null) {
            when (intent.action) {
                "com.lantavia.fcm.intent.RECEIVE" -> {
                    DebugLogger.i(PLUGIN_TAG, "onReceive - Push Notification action received")
                    intent.extras?.let {
                        DebugLogger.i(PLUGIN_TAG, "onReceive - Push Notification payload: $it")
                        // If no handler was set, the payload is dropped after being logged.
                        pushHandler?.handlePushNotification(it)
                    }
                }
            }
        }
    }
}
