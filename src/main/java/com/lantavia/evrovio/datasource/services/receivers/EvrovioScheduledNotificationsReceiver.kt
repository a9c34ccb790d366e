/*
 * Receives the engagement scheduled notification intents that AlarmManagerGlobalReceiver forwards
 * through LocalBroadcastManager and passes their extras to a ScheduledNotificationHandler.
 * register stores the handler and registers the receiver for that single action with the
 * application's LocalBroadcastManager. It must run before any forwarded alarm can be handled.
 */
package com.lantavia.evrovio.datasource.services.receivers

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import notifications3.ScheduledNotificationHandler

class EvrovioScheduledNotificationsReceiver : BroadcastReceiver() {

    companion object {
    }

    private var scheduledHandler: ScheduledNotificationHandler? = null

    var registered = false
        private set

    fun isRegistered(): Boolean = registered

    @SuppressLint("WrongConstant")
    fun register(applicationContext: Context, scheduledHandler: ScheduledNotificationHandler?) {
        if (!registered) {
            this.scheduledHandler = scheduledHandler
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(this, IntentFilter("ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION"))
            registered = true
            DebugLogger.d(PLUGIN_TAG, "Registered engagement scheduled notifications broadcast receiver")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        DebugLogger.i(PLUGIN_TAG, "EngagementScheduledNotificationsReceiver onReceive: received scheduled notification")
        when (intent.action) {
            "ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION" -> {
                // Extras may be null here and are passed on unchecked. Without a handler, the
                // intent is dropped.
                scheduledHandler?.handleScheduledNotification(intent.extras)
            }
        }
    }
}
