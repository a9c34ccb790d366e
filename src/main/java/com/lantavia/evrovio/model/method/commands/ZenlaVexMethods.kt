/*
 * Maps scam-alert method name strings onto enum constants, so an incoming name can be dispatched
 * by constant instead of by string. Each constant carries its exact wire name, and fromString
 * resolves a name by exact, case-sensitive comparison, falling back to NOT_SUPPORTED when the name
 * is null or matches nothing.
 */
package com.lantavia.evrovio.model.method.commands

enum class ZenlaVexMethods (val methodName:String) {
    GET_MISSING_PERMISSIONS("getMissingPermissionsForZenlaVex"),
    GET_NOTIFICATION_SCAN_STATUS("getNotificationScanStatus"),
    GET_SMS_SCAN_STATUS("getSmsScanStatus"),
    SET_NOTIFICATION_SCAN_STATUS("setNotificationScanStatus"),
    SET_SMS_SCAN_STATUS("setSmsScanStatus"),
    SETUP_THREAT_URL_ALERT_NOTIFICATION_SETTINGS("setupThreatUrlAlertNotificationSettingsForZenlaVex"),
    SETUP_THREAT_URL_ALERT_OVERLAY_SETTINGS("setupThreatUrlAlertOverlaySettingsForZenlaVex"),
    HAS_SMS_PERMISSION_IN_MANIFEST("hasSmsPermissionInManifest"),
    SETUP_NOTIFICATIONS_SETTINGS("setupAndroidZenlaVexNotificationsSettings"),
    SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS("scheduleZenlaVexFeatureActivationNotifications"),
    CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS("cancelZenlaVexScheduledFeatureActivationNotifications"),
    /**
     * NOT_SUPPORTED doubles as the fallback, so the literal "NOT_SUPPORTED" and any unknown name
     * resolve to the same constant.
     */
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): ZenlaVexMethods {
            return if (methodName != null) {
                ZenlaVexMethods.entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            } else NOT_SUPPORTED
        }
    }
}
