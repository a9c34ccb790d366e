/*
 * Builds a single feature-activation engagement notification and hands it to EngagementScheduler
 * to be shown five days after the call, or cancels it. The title joins the configured app name
 * with a localized string, and the channel settings come from the FEATURE_ACTIVATION defaults.
 * createScheduledWrapper turns the relative delay into an absolute time. Scheduling and cancelling
 * both use ENGAGEMENT_NOTIFICATION_FEATURE_ACTIVATION as the id, which is what lets cancel reach
 * the notification that was scheduled.
 */
package engagement2

import android.content.Context
import android.icu.util.Calendar
import resources.AppStrings
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationSettingsWrapper
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationState
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import engagement.EngagementScheduler
import app.config.service.AppConfigService
import java.util.concurrent.TimeUnit

internal class EngagementNotifier(
    val context: Context,
    val engagementNotificationsScheduler: EngagementScheduler,
    val appConfigService: AppConfigService
) {

    companion object {
        internal const val ENGAGEMENT_NOTIFICATION_FEATURE_ACTIVATION = 44
    }

    /**
     * Scheduling again builds a fresh wrapper, so the five-day delay counts from this call rather
     * than from any earlier schedule.
     */
    fun reschedule() {
        scheduleFeatureActivationNotification()
    }

    fun scheduleFeatureActivationNotification() {
        val title = "${appConfigService.getAppConfig().appName} ${context.getString(AppStrings.featureActivationTitle)}"
        val description = context.getString(AppStrings.featureActivationText)

        val channelSettings = createDefaultNotificationChannelSettings(
            context,
            NotificationChannelType.FEATURE_ACTIVATION,
            appConfigService.getAppConfig()
        )

        val notificationSettings = NotificationSettings(
            ENGAGEMENT_NOTIFICATION_FEATURE_ACTIVATION,
            title,
            description,
            channelSettings
        )

        // 5 days
        val initialDelay: Long = TimeUnit.DAYS.toMillis(5)

        val notificationSettingsWrapper = createScheduledWrapper(
            notificationSettings,
            initialDelay
        )

        engagementNotificationsScheduler.scheduleAlarm(
            newScheduledAlarm = notificationSettingsWrapper
        )
    }

    fun createScheduledWrapper(
        settings: NotificationSettings,
        initialDelayFromNow: Long
    ): EngagementNotificationSettingsWrapper {

        val scheduledAt = Calendar.getInstance().apply {
            // Adds the delay to the current time: with the five-day delay, 5 × 86,400,000 =
            // 432,000,000 ms is added, so a call at time T yields T + 432,000,000.
            timeInMillis += initialDelayFromNow
        }

        return EngagementNotificationSettingsWrapper(
            scheduledAt.timeInMillis,
            null,
            EngagementNotificationState.SCHEDULED,
            settings,
            null
        )
    }

    fun cancel() {
        cancelNotification()
    }

    fun cancelNotification() {
        engagementNotificationsScheduler.cancelNotification(ENGAGEMENT_NOTIFICATION_FEATURE_ACTIVATION)
    }
}
