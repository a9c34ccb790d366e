/*
 * Schedules engagement notifications as one-shot RTC_WAKEUP alarms delivered to
 * AlarmManagerGlobalReceiver, and keeps every notification as a JSON string in PreferencesStore's
 * scheduled set. Before anything is armed, scheduleAlarm passes the request through
 * resolveSchedule, which compares it with the stored copy of the same id and may rewrite the
 * store. Stored entries are matched by their exact serialized text, so every state change removes
 * the old JSON and adds the new one. Trigger times are moved to the next 8:50 or 18:50 slot in
 * local time.
 */
package engagement

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.prefs.PreferencesStore
import com.lantavia.evrovio.datasource.services.receivers.AlarmManagerGlobalReceiver
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationSettingsWrapper
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationState
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import java.util.Calendar
import com.squareup.moshi.Moshi

internal class EngagementScheduler(
    private val context: Context,
    private val moshi: Moshi,
    private val offlineSettingsStoreManager: PreferencesStore
) {
    fun scheduleAlarm(
        newScheduledAlarm: EngagementNotificationSettingsWrapper,
        force: Boolean = false,
        onForceAlarmTriggered: Boolean = false
    ) {
        DebugLogger.i(
            PLUGIN_TAG,
            "Scheduling engagement notification with id: ${newScheduledAlarm.notificationSettings.id}"
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val mediaAlarmReceiverIntent = Intent(context, AlarmManagerGlobalReceiver::class.java)

        // cancelAlarm builds the same action and component with the same request code. Without
        // this, its PendingIntent would not match the one armed here.
        mediaAlarmReceiverIntent.action = "ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION"

        // A null result means the stored state forbids arming, and the method returns without
        // touching AlarmManager.
        val newScheduledAlarmResolved =
            resolveSchedule(
                newScheduledAlarm = newScheduledAlarm,
                force = force,
                onForceAlarmTriggered = onForceAlarmTriggered
            ) ?: return

        // The extra carries the resolved wrapper, which may be the stored copy rather than the
        // argument.
        mediaAlarmReceiverIntent.putExtra(
            "engagementNotificationDataKey",
            newScheduledAlarmResolved.toJson(moshi)
        )

        // The notification id serves as the request code, giving each notification its own
        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
        // id.
        val mediaAlarmReceiverPendingIntent =
            PendingIntent.getBroadcast(
                context,
                newScheduledAlarmResolved.notificationSettings.id,
                mediaAlarmReceiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        // set() is inexact, so the platform may deliver the alarm later than the computed time.
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            computeNextTriggerTime(newScheduledAlarmResolved.nextTriggerTimestamp),
            mediaAlarmReceiverPendingIntent
        )
    }

    fun cancelNotification(notificationId: Int) {
        DebugLogger.i(PLUGIN_TAG, "Cancelling notification with id: $notificationId")

        // Only an entry currently SCHEDULED changes, so a missing, paused or already canceled id
        // is ignored.
        updateNotificationState(notificationId, EngagementNotificationState.CANCELED)
    }

    fun rescheduleMissedNotifications(missedScheduledNotificationsPayload: Set<String>) {
        // Skips any payload that cannot be parsed
        for (payload in missedScheduledNotificationsPayload) {
            val notification = EngagementNotificationSettingsWrapper.fromJson(payload, moshi) ?: continue
            // force = true keeps PAUSED entries unarmed, while SCHEDULED ones are re-armed with
            // their stored copy.
            scheduleAlarm(notification, true)
        }
    }

    private fun resolveSchedule(
        newScheduledAlarm: EngagementNotificationSettingsWrapper,
        force: Boolean,
        onForceAlarmTriggered: Boolean
    ): EngagementNotificationSettingsWrapper? {
        val existingAlarm = findNotification(newScheduledAlarm.notificationSettings.id)
        // An unknown id is stored and armed exactly as given.
        if (existingAlarm == null) {
            offlineSettingsStoreManager.addScheduledNotification(newScheduledAlarm.toJson(moshi))

            return newScheduledAlarm
        }

        when (existingAlarm.schedulingState) {
            EngagementNotificationState.SCHEDULED -> {
                // An already scheduled entry is re-armed from the stored version, and the settings
                // in the argument are ignored.
                return existingAlarm
            }
            EngagementNotificationState.PAUSED -> {
                // A forced call, such as one from rescheduleMissedNotifications, leaves paused
                // notifications paused.
                if (force) {
                    return null
                }

                val resumedAlarm =
                    existingAlarm.copy(
                        schedulingState = EngagementNotificationState.SCHEDULED
                    )

                // The resumed state is persisted before it is returned, so a later lookup sees
                // SCHEDULED.
                replaceStoredNotification(existingAlarm, resumedAlarm)

                return resumedAlarm
            }
            EngagementNotificationState.CANCELED -> {
                // A canceled entry is replaced by the incoming wrapper only for a force-triggered
                // alarm. Otherwise it stays canceled.
                if (onForceAlarmTriggered) {
                    replaceStoredNotification(existingAlarm, newScheduledAlarm)

                    return newScheduledAlarm
                }

                return null
            }
            else -> {
                // TRIGGERED, or a state that ensureSchedulingState could not determine, results in
                // nothing being armed.
                return null
            }
        }
    }

    private fun findNotification(notificationId: Int): EngagementNotificationSettingsWrapper? {
        // A null store yields null, and unparsable entries become null and never match. If ids
        // repeat, the first parsed match wins.
        return offlineSettingsStoreManager.getScheduledNotifications()
            ?.map { EngagementNotificationSettingsWrapper.fromJson(it, moshi) }
            ?.firstOrNull { it?.notificationSettings?.id == notificationId }
            ?.ensureSchedulingState()
    }

    private fun EngagementNotificationSettingsWrapper.ensureSchedulingState():
        EngagementNotificationSettingsWrapper {
        // An entry that has hasAlreadyBeenTriggered but no schedulingState is converted: true
        // becomes TRIGGERED and false becomes SCHEDULED. It is then rewritten with the flag
        // cleared, so the conversion happens once per entry.
        if (schedulingState != null || hasAlreadyBeenTriggered == null) {
            return this
        }

        val newState =
            if (hasAlreadyBeenTriggered == true) {
                EngagementNotificationState.TRIGGERED
            } else {
                EngagementNotificationState.SCHEDULED
            }

        val updated = copy(hasAlreadyBeenTriggered = null, schedulingState = newState)

        replaceStoredNotification(this, updated)

        return updated
    }

    private fun updateNotificationState(
        notificationId: Int,
        newState: EngagementNotificationState
    ) {
        val existingAlarm = findNotification(notificationId) ?: return

        // Because only SCHEDULED can move, a second cancel of the same id is a no-op.
        if (existingAlarm.schedulingState != EngagementNotificationState.SCHEDULED) {
            return
        }

        val updatedAlarm =
            existingAlarm.copy(
                schedulingState = newState
            )

        // The PendingIntent lookup compares the id, action and component but not the extras, so
        // the existing wrapper's JSON is enough to match the armed alarm.
        cancelAlarm(existingAlarm)

        replaceStoredNotification(existingAlarm, updatedAlarm)
    }

    private fun cancelAlarm(notification: EngagementNotificationSettingsWrapper) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, AlarmManagerGlobalReceiver::class.java)
        intent.action = "ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION"
        intent.putExtra("engagementNotificationDataKey", notification.toJson(moshi))

        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                notification.notificationSettings.id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent itself, in addition to the alarm, invalidates it for any
        // other holder.
        pendingIntent.cancel()
    }

    private fun replaceStoredNotification(
        oldNotification: EngagementNotificationSettingsWrapper,
        newNotification: EngagementNotificationSettingsWrapper
    ) {
        // Removal succeeds only if oldNotification serializes to the same JSON text as the stored
        // entry it was parsed from.
        offlineSettingsStoreManager.removeScheduledNotification(oldNotification.toJson(moshi))
        offlineSettingsStoreManager.addScheduledNotification(newNotification.toJson(moshi))
    }

    /**
     * Only the hour and minute are replaced, so the seconds and milliseconds of the input carry
     * over. For example, 07:00:30 becomes 08:50:30 the same day, 12:00:00 becomes 18:50:00, and
     * 20:15:00 becomes 08:50:00 the next day.
     */
    fun computeNextTriggerTime(nextTriggerTimestamp: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nextTriggerTimestamp

        // Define 8:50 AM
        val earlyMorning = (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 8)
            set(Calendar.MINUTE, 50)
        }

        // Define 6:50 PM
        val lateEvening = (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 18)
            set(Calendar.MINUTE, 50)
        }

        return when {
            // A timestamp exactly at a slot, such as 08:50 with the same seconds, equals that slot
            // and is returned unchanged.
            nextTriggerTimestamp <= earlyMorning.timeInMillis -> earlyMorning.timeInMillis
            nextTriggerTimestamp <= lateEvening.timeInMillis -> lateEvening.timeInMillis
            else -> {
                val nextDay = (calendar.clone() as Calendar).apply {
                    // Calendar.add rolls over month and year boundaries, so 31 December at 20:00
                    // yields 1 January at 08:50.
                    add(Calendar.DAY_OF_YEAR, 1)
                    set(Calendar.HOUR_OF_DAY, 8)
                    set(Calendar.MINUTE, 50)
                }
                nextDay.timeInMillis
            }
        }
    }

    companion object
}
