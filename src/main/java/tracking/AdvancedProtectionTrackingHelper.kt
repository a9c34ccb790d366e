/*
 * Reports what happens to the notification shown when Android's advanced protection mode turns
 * on: shown, and dismissed by the user (NotificationDismissReceiver, notification id 53). Both are
 * m_feature_used events of the advanced-protection feature.
 */
package tracking

class AdvancedProtectionTrackingHelper(private val trackingService: TrackingService) {

    fun trackNotificationShown() {
        track("notification_shown")
    }

    fun onNotificationDismissed() {
        track("notification_dismissed")
    }

    private fun track(appClientEvent: String) {
        val feature = trackingService.buildParams(
            applicationName = "engagement",
            appClientUri = "advanced_protection_mode_enabled_notification",
            appClientEvent = appClientEvent,
        )
        trackingService.trackFeatureUsed("m_feature_used", feature)
    }
}
