/*
 * Builds the default settings for one notification channel from its type, reading the title and
 * subtitle from string resources.
 */
package com.lantavia.evrovio.model.configs.notifications

import android.content.Context
import resources.AppStrings
import com.lantavia.evrovio.model.app_config.AppConfig
import com.lantavia.evrovio.model.settings.common.notification.NotificationChannelSettings

/**
 * Every channel comes back with enabled = false and with its id copied from type.id, so all
 * default channels start switched off.
 */
fun createDefaultNotificationChannelSettings(
	context: Context,
	type: NotificationChannelType,
	appConfig: AppConfig
): NotificationChannelSettings {
	// The when has no else branch, so a new NotificationChannelType constant will not compile
	// until it gets its own case here.
	return when (type) {
		// The branches differ only in which AppStrings pair they read for the title and subtitle.
		NotificationChannelType.APP_STATE -> NotificationChannelSettings(
			id = type.id,
			title = context.resources.getString(AppStrings.appStateChannelName),
			subtitle = context.resources.getString(AppStrings.appStateChannelDescription),
			enabled = false
		)
		NotificationChannelType.HIGH_PRIORITY -> NotificationChannelSettings(
			id = type.id,
			title = context.resources.getString(AppStrings.highPriorityChannelName),
			subtitle = context.resources.getString(AppStrings.highPriorityChannelDescription),
			enabled = false
		)
		NotificationChannelType.SECURITY -> NotificationChannelSettings(
			id = type.id,
			title = context.resources.getString(AppStrings.securityChannelName),
			subtitle = context.resources.getString(AppStrings.securityChannelDescription),
			enabled = false
		)
		NotificationChannelType.PROTECTION_STATUS -> NotificationChannelSettings(
			id = type.id,
			title = context.resources.getString(AppStrings.protectionStatusChannelName),
			// The description is a format string that takes the app name
			subtitle = String.format(context.resources.getString(AppStrings.protectionStatusChannelDescription), appConfig.appName),
			enabled = false
		)
		NotificationChannelType.FEATURE_ACTIVATION -> NotificationChannelSettings(
			id = type.id,
			title = context.resources.getString(AppStrings.featureActivationChannelName),
			subtitle = context.resources.getString(AppStrings.featureActivationChannelDescription),
			enabled = false
		)
	}
}
