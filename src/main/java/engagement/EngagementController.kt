/*
 * Schedules the scam alert feature-activation reminder ("<app> protection is off") through the
 * engagement scheduler, the given number of days from now, and cancels it.
 */
package engagement

import android.content.Context
import app.config.service.AppConfigService
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.NotificationsIds
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationSettingsWrapper
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationState
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import resources.AppStrings
import java.util.concurrent.TimeUnit

internal class EngagementController(
    private val context: Context,
    private val engagementScheduler: EngagementScheduler,
    private val appConfigService: AppConfigService
) {

    fun scheduleFeatureActivationNotifications(daysUntilTrigger: Int, forceRescheduling: Boolean) {
        val notificationSettings = NotificationSettings(
            NotificationsIds.zenlaVexFeatureActivation2DaysNotificationId,
            "${appConfigService.getAppConfig().appName} ${context.getString(AppStrings.featureActivationTitle)}",
            context.getString(AppStrings.featureActivationText),
            createDefaultNotificationChannelSettings(
                context,
                NotificationChannelType.FEATURE_ACTIVATION,
                appConfigService.getAppConfig()
            )
        )
        engagementScheduler.scheduleAlarm(
            EngagementNotificationSettingsWrapper(
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(daysUntilTrigger.toLong()),
                null,
                EngagementNotificationState.SCHEDULED,
                notificationSettings,
                null
            ),
            force = forceRescheduling
        )
    }

    fun cancelScheduledFeatureActivationNotifications() {
        engagementScheduler.cancelNotification(NotificationsIds.zenlaVexFeatureActivation2DaysNotificationId)
    }
}
