/*
 * Handles the engagement scheduled notification alarm broadcast. It records the notification key
 * carried in the extras in the preferences store. Then it re-sends the same intent through
 * LocalBroadcastManager, so the in-process EvrovioScheduledNotificationsReceiver, which registers
 * for that action, can handle it. Any other action is ignored.
 */
package com.lantavia.evrovio.datasource.services.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SharedPreferencesHelper
import app.prefs.PreferencesStore

class AlarmManagerGlobalReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        DebugLogger.i(PLUGIN_TAG, "AlarmManagerGlobalReceiver onReceive: received scheduled notification")
        when (intent.action) {
            "ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION" -> {
                // If the extras bundle or the key is missing, the store write is skipped, but the
                // intent is still forwarded below.
                intent.extras?.getString("engagementNotificationDataKey")?.let { scheduledNotificationKey ->
                    val preferencesStore = PreferencesStore(
                        EncryptedSharedPreferencesHelper(context),
                        SharedPreferencesHelper(context)
                    )
                    preferencesStore.addScheduledNotification(scheduledNotificationKey)
                }
                // Forward the alarm to the in-process scheduled notifications receiver
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }
}
