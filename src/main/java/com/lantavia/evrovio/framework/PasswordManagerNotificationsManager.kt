/*
 * Builds, schedules and cancels password manager migration reminder notifications for a fixed set
 * of four ids. scheduleMigrationReminder checks the id first. It then builds the notification
 * settings: the title and description come from string resources, with the app name or the
 * deadline formatted in, and the channel is the protection-status channel. Next it wraps those
 * settings with a due time a number of days from now and a JSON payload holding the deadline, and
 * hands the result to the engagement scheduler. The id list and the `when` branches in the title
 * and description lookups must cover the same ids, or scheduling fails for the ids that are
 * missing.
 */
package com.lantavia.evrovio.framework

import android.content.Context
import app.config.service.AppConfigService
import resources.AppStrings
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.notifications.PasswordManagerMigrationNotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationSettingsWrapper
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationState
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi
import engagement.EngagementScheduler
import java.util.Calendar
import java.util.concurrent.TimeUnit

internal class PasswordManagerNotificationsManager(
    private val engagementNotificationsScheduler: EngagementScheduler,
    private val context: Context,
    private val appConfigService: AppConfigService,
    private val moshi: Moshi
) {
    // Notification ids of the password manager migration reminders
    val supportedMigrationReminderIds: List<Int> =
        listOf(
            49,
            50,
            51,
            52
        )

    /**
     * Channel settings are built even when the lookup returns null. The result is null only if the
     * title or description lookup has no branch for the id.
     */
    private fun getMigrationNotificationSettings(notificationId: Int, deadline: String): NotificationSettings? {
        val notificationTitle = getMigrationNotificationTitle(notificationId)
        val notificationDescription = getMigrationNotificationDescription(notificationId, deadline)
        val protectionNotificationChannel = createDefaultNotificationChannelSettings(
            context = context,
            type = NotificationChannelType.PROTECTION_STATUS,
            appConfig = appConfigService.getAppConfig()
        )
        return if (notificationTitle == null || notificationDescription == null) null
        else NotificationSettings(
            id = notificationId,
            title = notificationTitle,
            message = notificationDescription,
            channelSettings = protectionNotificationChannel
        )
    }

    /**
     * Maps the id to a string resource id, and resolves it to text only when one was found.
     */
    private fun getMigrationNotificationTitle(notificationId: Int): String? {
        val notificationTitle = when (notificationId) {
            49 -> AppStrings.migrationTitle49
            50 -> AppStrings.migrationTitle50
            51 -> AppStrings.migrationTitle51
            52 -> AppStrings.migrationTitle52
            else -> null
        }
        return notificationTitle?.let { context.getString(it) }
    }

    /**
     * Only ids 49 and 52 take a format argument: 49 takes the app name and 52 takes the deadline.
     * Ids 50 and 51 ignore the deadline.
     */
    private fun getMigrationNotificationDescription(notificationId: Int, deadline: String): String? {
        return when (notificationId) {
            49 -> String.format(
                context.getString(AppStrings.migrationDescription49),
                appConfigService.getAppConfig().appName
            )
            50 -> context.getString(AppStrings.migrationDescription50)
            51 -> context.getString(AppStrings.migrationDescription51)
            52 -> String.format(
                context.getString(AppStrings.migrationDescription52),
                deadline
            )
            else -> null
        }
    }

    /**
     * Asks the scheduler to cancel every supported id, whether or not it was ever scheduled.
     */
    fun cancelMigrationReminders() {
        supportedMigrationReminderIds.forEach {
            engagementNotificationsScheduler.cancelNotification(it)
        }
    }

    fun scheduleMigrationReminder(
        id: Int,
        days: Int,
        deadline: String
    ): Boolean {
        // Unknown ids are rejected before any settings or payload are built, and the caller gets
        // false.
        if (!supportedMigrationReminderIds.contains(id)) {
            DebugLogger.e(
                PLUGIN_TAG,
                "Unknown password manager reminder notification id $id"
            )
            return false
        }

        // Since the id already passed the list check, null here means the list and the lookup
        // branches have drifted apart.
        val migrationNotificationSettings = getMigrationNotificationSettings(id, deadline)
        if (migrationNotificationSettings == null) {
            DebugLogger.e(
                PLUGIN_TAG,
                "Unable to schedule password manager migration reminder " +
                "for notification with id $id, no settings"
            )
            return false
        }

        // Converts days to milliseconds. For example, 3 days gives 259,200,000 ms. Any Int day
        // count fits in a Long, so this cannot overflow.
        val timeOffset = TimeUnit.DAYS.toMillis(days.toLong())
        val payload = PasswordManagerMigrationNotificationPayload(deadline)
        // Serializes only the deadline into JSON with a Moshi adapter. This JSON travels as the
        // notification payload data.
        val jsonPayload = moshi.adapter(PasswordManagerMigrationNotificationPayload::class.java).toJson(payload)
        engagementNotificationsScheduler.scheduleAlarm(
            createEngagementNotificationSettingsWrapper(
                migrationNotificationSettings,
                timeOffset,
                jsonPayload
            )
        )
        // True means the wrapper was handed to the scheduler. The result of resolveSchedule is not
        // checked.
        return true
    }

    private fun createEngagementNotificationSettingsWrapper(
        notificationSettings: NotificationSettings,
        triggerInDays: Long,
        payloadJsonData: String
    ): EngagementNotificationSettingsWrapper {
        // triggerInDays actually receives the millisecond offset, which is added to the current
        // time. For example, now + 259,200,000 ms falls three days ahead.
        val lastScheduledDate = Calendar.getInstance().apply { timeInMillis += triggerInDays }

        return EngagementNotificationSettingsWrapper(
            nextTriggerTimestamp = lastScheduledDate.timeInMillis,
            schedulingState = EngagementNotificationState.SCHEDULED,
            notificationSettings = notificationSettings,
            notificationPayload = NotificationPayload(
                id = notificationSettings.id,
                timestamp = System.currentTimeMillis().toString(),
                data = payloadJsonData
            )
        )
    }
}
