/*
 * Turns a scheduled-notification Bundle into a system notification and records that it fired.
 * handleScheduledNotification takes a JSON string from the bundle, and
 * parseScheduledNotificationPayload decodes it into an EngagementNotificationSettingsWrapper.
 * createOrUpdatePendingNotification then emits the payload in-app and builds the notification, and
 * markNotificationAsTriggered replaces the stored entry with a TRIGGERED copy. Each step quietly
 * stops on a null result.
 */
package com.lantavia.evrovio.framework

import android.app.Notification
import android.content.Context
import android.os.Bundle
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationSettingsWrapper
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationState
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.notifications.createNotification
import com.lantavia.evrovio.util.notifications.createNotificationPendingIntent
import com.squareup.moshi.Moshi
import app.dataflow.DataFlowManager
import notifications3.ScheduledNotificationHandler
import notifications4.NotificationEmitter
import app.prefs.PreferencesStore

class EvrovioScheduledNotificationsManager(
    private val context: Context,
    private val moshi: Moshi,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: NotificationEmitter,
    private val dataFlowManager: DataFlowManager,
    private val offlineSettingsStoreManager: PreferencesStore
) : ScheduledNotificationHandler {

    /**
     * Returns the notification paired with the settings id, which also serves as its notification
     * id, or null when createNotification yields none.
     */
    private fun createOrUpdatePendingNotification(
        context: Context,
        notificationSettings: NotificationSettings,
        receivedNotificationPayload: NotificationPayload?,
        moshi: Moshi,
    ): Pair<Notification, Int>? {
        // The timestamp is always reset to the current time. When no payload was received, a new
        // one is made whose splashScreenId is the settings id.
        val notificationPayload = receivedNotificationPayload
            ?.copy(
                timestamp = System.currentTimeMillis().toString()
            )
            ?: NotificationPayload(
                id = notificationSettings.id,
                timestamp = System.currentTimeMillis().toString()
            )
        // Emission happens before the notification is built, so the payload reaches the in-app
        // emitter even when createNotification later returns null.
        // dataFlowManager::onEventReceived is passed as the default handling.
        inAppNotificationsManager.emitPayload(
            payload = notificationPayload,
            eventEmitter = dataFlowManager::onEventReceived
        )
        // The same timestamped payload that was just emitted is serialized into the pending
        // intent.
        val notificationPayloadJson = moshi
            .adapter(NotificationPayload::class.java)
            .toJson(notificationPayload)

        val notificationPendingIntent = createNotificationPendingIntent(
            context = context,
            requestCode = notificationSettings.id,
            notificationPayloadJson = notificationPayloadJson
        )

        return createNotification(
            context = context,
            notificationTitle = notificationSettings.title,
            notificationMessage = notificationSettings.message,
            channelSettings = notificationSettings.channelSettings,
            pendingIntent = notificationPendingIntent,
            notificationPriority = 2,
            visibility = Notification.VISIBILITY_PUBLIC
        )?.run {
            this to notificationSettings.id
        }
    }

    /**
     * Removal is keyed by the original JSON string as read from the bundle. The TRIGGERED copy is
     * then re-serialized and added, so the stored text can differ from that original string.
     */
    private fun markNotificationAsTriggered(
        notificationExtras: String,
        engagementNotificationSettingsWrapper: EngagementNotificationSettingsWrapper
    ) {
        offlineSettingsStoreManager.removeScheduledNotification(notificationExtras)
        val triggeredSettings = engagementNotificationSettingsWrapper.copy(
            schedulingState = EngagementNotificationState.TRIGGERED
        )
        moshi.adapter(EngagementNotificationSettingsWrapper::class.java)?.toJson(
            triggeredSettings
        )?.let { moshiRes ->
            offlineSettingsStoreManager.addScheduledNotification(moshiRes)
        }
    }

    private fun parseScheduledNotificationPayload(notificationExtras: String) {
        val engagementNotificationSettingsWrapper =
            EngagementNotificationSettingsWrapper.fromJson(
                notificationExtras,
                moshi
            )

        // A null wrapper from fromJson skips all further handling.
        engagementNotificationSettingsWrapper?.let { wrapper ->
            DebugLogger.i(
                PLUGIN_TAG,
                "EvrovioScheduledNotificationsManager handleScheduledNotification: received scheduled notification with id: " +
                    wrapper.notificationSettings.id
            )
            createOrUpdatePendingNotification(
                context = context,
                notificationSettings = wrapper.notificationSettings,
                receivedNotificationPayload = wrapper.notificationPayload,
                moshi = moshi
            )?.let {
                evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
                    context = context,
                    notification = it.first,
                    notificationId = it.second
                )
                // The entry is marked as triggered only after a notification was built and handed
                // on for showing. When createOrUpdatePendingNotification returns null, the stored
                // entry is left unchanged.
                markNotificationAsTriggered(notificationExtras, wrapper)
            }
        }
    }

    /**
     * A null bundle, or one without an engagementNotificationDataKey string, does nothing.
     */
    override fun handleScheduledNotification(scheduledNotificationPayload: Bundle?) {
        scheduledNotificationPayload?.getString("engagementNotificationDataKey")?.let {
            parseScheduledNotificationPayload(notificationExtras = it)
        }
    }
}
