/*
 * Gives named getters, setters and resets for settings kept between app sessions, backed by two
 * key-value helpers. Nearly every value goes through the encrypted helper under a private key
 * constant; only the cleanup flag uses the plain helper's own dedicated methods. Boolean flags
 * come in two shapes. Some are tri-state reads that return null when the key was never written.
 * Others are one-way flags that are only set to true and read with a false default. The two bulk
 * resets clear fixed key lists that no other member here reads or writes.
 */
package app.prefs

import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.SharedPreferencesHelper

/**
 * The persistence mechanism that should be used
 * for storing settings between app sessions / restarts.
 * This can also be used to add read/write
 * logic for all the other settings that need to be persisted between app sessions.
 */
class PreferencesStore(
    private val encryptedSharedPrefsHelper: EncryptedSharedPreferencesHelper,
    private val sharedPrefsHelper: SharedPreferencesHelper,
) {

    /**
     * These strings are the stored identity of each value; renaming one leaves data saved under
     * the old name unreachable through this class.
     */
    companion object {
        private const val KEY_USER_NOTIFICATIONS_PERMISSION_PREFERENCE = "user_notifications_permission_preference_key"
        private const val KEY_APP_MODE_SELECTION = "app_mode_selection_key"
        private const val KEY_SCHEDULED_NOTIFICATIONS = "evrovio_scheduled_notifications_key"
        private const val KEY_THEME_MODE = "theme_mode_key"
        private const val KEY_APP_PUSH_NOTIFICATIONS_CONFIG = "app_push_notifications_config_key"

        /**
         * One-way flags: each setter writes true and each getter reads with a default of false, so
         * an absent key reads as not done or not triggered.
         */
        private const val KEY_FIRST_MANUAL_SCAN_COMPLETED = "antimalware_first_manual_scan_completed_issues_mgmt_key"
        private const val KEY_ADVANCED_PROTECTION_MODE_ENABLED_NOTIFICATION_TRIGGERED = "advanced_protection_mode_enabled_notification_triggered_key"
        private const val KEY_PASSWORD_MANAGER_NOTIFICATION_TRIGGERED = "new_password_manager_notification_triggered_key"
        private const val KEY_WEB_PROTECTION_NOTIFICATION_TRIGGERED = "new_web_protection_notification_triggered_key"
        private const val KEY_DIP_UPDATE_NOTIFICATION_TRIGGERED = "update_to_dip_notification_triggered_key"

        /**
         * Keep-alive and subscription-change values are kept as plain strings, each with a
         * nullable getter and a reset that removes the key.
         */
        private const val KEEP_ALIVE_PING_ACTIVE_SUBSCRIPTION_SERVICE_ID = "keep_alive_ping_active_subscription_service_id_key"
        private const val KEEP_ALIVE_PING_APP_BUNDLE_ID = "keep_alive_ping_app_bundle_id_key"
        private const val KEEP_ALIVE_PING_SUBSCRIPTION_STATE = "keep_alive_ping_subscription_state_key"
        private const val LAST_SUBSCRIPTION_CHANGE_EVENT_APP_ID = "last_subscription_change_event_appid_key"
        private const val LAST_SUBSCRIPTION_CHANGE_EVENT_STATUS = "last_subscription_change_event_status_key"
    }

    /**
     * The containsKey check lets callers tell a never-written preference (null) apart from an
     * explicit false, which a plain boolean read with a default could not.
     */
    val userNotificationsPermissionPreference: Boolean?
        get() = if (encryptedSharedPrefsHelper.containsKey(KEY_USER_NOTIFICATIONS_PERMISSION_PREFERENCE)) {
            encryptedSharedPrefsHelper.getBooleanValueForKey(
                KEY_USER_NOTIFICATIONS_PERMISSION_PREFERENCE
            )
        } else {
            null
        }

    fun setUserNotificationsPermissionPreference(value: Boolean) {
        // Writing either true or false makes the property above non-null from then on.
        encryptedSharedPrefsHelper.saveBooleanValueForKey(
            KEY_USER_NOTIFICATIONS_PERMISSION_PREFERENCE,
            value
        )
    }

    /**
     * A null argument is passed to the helper unchanged; resetAppModeSelection is the explicit way
     * to remove the key.
     */
    fun setAppModeSelection(appModeSelection: String?) {
        encryptedSharedPrefsHelper.saveStringValueForKey(KEY_APP_MODE_SELECTION, appModeSelection)
    }

    fun getAppModeSelection(): String? {
        return encryptedSharedPrefsHelper.getStringValueForKey(KEY_APP_MODE_SELECTION)
    }

    fun resetAppModeSelection() {
        encryptedSharedPrefsHelper.resetValueForKey(KEY_APP_MODE_SELECTION)
    }

    /**
     * Unlike every other setter here, this goes to the plain helper, so the flag lives in a
     * separate store and is not cleared by the reset methods below, which only touch the encrypted
     * helper.
     */
    fun setFlutterCleanupDone(done: Boolean) {
        sharedPrefsHelper.saveHasFlutterFeatureSettingsCleanupBeenDone(done)
    }

    fun hasFlutterCleanupBeenDone(): Boolean? {
        return sharedPrefsHelper.hasFlutterFeatureSettingsCleanupBeenDone()
    }

    /**
     * Read-modify-write of the whole set: the stored set (null treated as empty) is copied, the
     * entry added, and the result saved back. For example, stored {"x"} plus "y" saves {"x","y"},
     * while adding "x" again saves {"x"} unchanged.
     */
    fun addScheduledNotification(missedScheduleNotificationSetting: String) {
        val scheduledNotifications = getScheduledNotifications().orEmpty().toMutableSet()
        scheduledNotifications.add(missedScheduleNotificationSetting)
        encryptedSharedPrefsHelper.saveStringSetValueForKey(KEY_SCHEDULED_NOTIFICATIONS, scheduledNotifications.toSet())
    }

    fun removeScheduledNotification(missedScheduledNotificationSetting: String) {
        val scheduledNotifications = getScheduledNotifications().orEmpty().toMutableSet()
        // When nothing is stored or the set is empty, no write happens at all. Otherwise the set
        // is rewritten even if the entry was absent: stored {"x"} minus "z" saves {"x"} again.
        if (scheduledNotifications.isNotEmpty()) {
            scheduledNotifications.remove(missedScheduledNotificationSetting)
            encryptedSharedPrefsHelper.saveStringSetValueForKey(KEY_SCHEDULED_NOTIFICATIONS, scheduledNotifications.toSet())
        }
    }

    fun getScheduledNotifications(): Set<String>? {
        return encryptedSharedPrefsHelper.getStringSetValueForKey(KEY_SCHEDULED_NOTIFICATIONS)
    }

    fun setThemeMode(themeMode: String) {
        encryptedSharedPrefsHelper.saveStringValueForKey(KEY_THEME_MODE, themeMode)
    }

    fun getThemeMode(): String? {
        return encryptedSharedPrefsHelper.getStringValueForKey(KEY_THEME_MODE)
    }

    fun setFirstManualScanCompleted() {
        encryptedSharedPrefsHelper.saveBooleanValueForKey(KEY_FIRST_MANUAL_SCAN_COMPLETED, true)
    }

    fun isFirstManualScanCompleted(): Boolean {
        // by default, if this setting was not handled by now, it hasn't been completed
        return encryptedSharedPrefsHelper.getBooleanValueForKey(KEY_FIRST_MANUAL_SCAN_COMPLETED, false)
    }

    /**
     * Removing the key rather than writing false brings back the default read above, so
     * isFirstManualScanCompleted returns false afterwards.
     */
    fun resetFirstManualScanCompleted() {
        encryptedSharedPrefsHelper.resetValueForKey(KEY_FIRST_MANUAL_SCAN_COMPLETED)
    }

    fun setAdvancedProtectionNotificationTriggered() {
        encryptedSharedPrefsHelper.saveBooleanValueForKey(KEY_ADVANCED_PROTECTION_MODE_ENABLED_NOTIFICATION_TRIGGERED, true)
    }

    fun isAdvancedProtectionNotificationTriggered(): Boolean {
        // by default, if this setting was not handled by now, the notification has not been triggered
        return encryptedSharedPrefsHelper.getBooleanValueForKey(KEY_ADVANCED_PROTECTION_MODE_ENABLED_NOTIFICATION_TRIGGERED, false)
    }

    /**
     * Removes the key, so isAdvancedProtectionNotificationTriggered falls back to its false
     * default.
     */
    fun resetAdvancedProtectionNotificationTriggered() {
        encryptedSharedPrefsHelper.resetValueForKey(KEY_ADVANCED_PROTECTION_MODE_ENABLED_NOTIFICATION_TRIGGERED)
    }

    fun setPasswordManagerNotificationTriggered() {
        encryptedSharedPrefsHelper.saveBooleanValueForKey(KEY_PASSWORD_MANAGER_NOTIFICATION_TRIGGERED, true)
    }

    fun isPasswordManagerNotificationTriggered(): Boolean {
        // by default, if this setting was not handled by now, the notification has not been triggered
        return encryptedSharedPrefsHelper.getBooleanValueForKey(KEY_PASSWORD_MANAGER_NOTIFICATION_TRIGGERED, false)
    }

    /**
     * Removes the key, so isPasswordManagerNotificationTriggered falls back to its false default.
     */
    fun resetPasswordManagerNotificationTriggered() {
        encryptedSharedPrefsHelper.resetValueForKey(KEY_PASSWORD_MANAGER_NOTIFICATION_TRIGGERED)
    }

    fun setFentaRelNotificationTriggered() {
        encryptedSharedPrefsHelper.saveBooleanValueForKey(KEY_WEB_PROTECTION_NOTIFICATION_TRIGGERED, true)
    }

    fun isFentaRelNotificationTriggered(): Boolean {
        // by default, if this setting was not handled by now, the notification has not been triggered
        return encryptedSharedPrefsHelper.getBooleanValueForKey(KEY_WEB_PROTECTION_NOTIFICATION_TRIGGERED, false)
    }

    fun setDipUpdateNotificationTriggered() {
        encryptedSharedPrefsHelper.saveBooleanValueForKey(KEY_DIP_UPDATE_NOTIFICATION_TRIGGERED, true)
    }

    fun isDipUpdateNotificationTriggered(): Boolean {
        // by default, if this setting was not handled by now, the notification has not been triggered
        return encryptedSharedPrefsHelper.getBooleanValueForKey(KEY_DIP_UPDATE_NOTIFICATION_TRIGGERED, false)
    }

    /**
     * The JSON is kept as an opaque string; no parsing or validation is done here, so any string
     * is saved as given.
     */
    fun setPushNotificationsConfig(pushNotificationsConfigJsonString: String) {
        encryptedSharedPrefsHelper.saveStringValueForKey(KEY_APP_PUSH_NOTIFICATIONS_CONFIG, pushNotificationsConfigJsonString)
    }

    fun getPushNotificationsConfig(): String? {
        return encryptedSharedPrefsHelper.getStringValueForKey(KEY_APP_PUSH_NOTIFICATIONS_CONFIG)
    }

    /**
     * Unlike the other keep-alive setters, this one takes a nullable id, which is passed to the
     * helper as is.
     */
    fun setKeepAliveServiceId(subscriptionServiceId: String?) {
        encryptedSharedPrefsHelper.saveStringValueForKey(KEEP_ALIVE_PING_ACTIVE_SUBSCRIPTION_SERVICE_ID, subscriptionServiceId)
    }

    fun getKeepAliveServiceId(): String? {
        return encryptedSharedPrefsHelper.getStringValueForKey(KEEP_ALIVE_PING_ACTIVE_SUBSCRIPTION_SERVICE_ID)
    }

    fun resetKeepAliveServiceId() {
        encryptedSharedPrefsHelper.resetValueForKey(KEEP_ALIVE_PING_ACTIVE_SUBSCRIPTION_SERVICE_ID)
    }

    fun setKeepAliveBundleId(appBundleId: String) {
        encryptedSharedPrefsHelper.saveStringValueForKey(KEEP_ALIVE_PING_APP_BUNDLE_ID, appBundleId)
    }

    fun getKeepAliveBundleId(): String? {
        return encryptedSharedPrefsHelper.getStringValueForKey(KEEP_ALIVE_PING_APP_BUNDLE_ID)
    }

    fun resetKeepAliveBundleId() {
        encryptedSharedPrefsHelper.resetValueForKey(KEEP_ALIVE_PING_APP_BUNDLE_ID)
    }

    fun setKeepAliveSubscriptionState(subscriptionState: String) {
        encryptedSharedPrefsHelper.saveStringValueForKey(KEEP_ALIVE_PING_SUBSCRIPTION_STATE, subscriptionState)
    }

    fun getKeepAliveSubscriptionState(): String? {
        return encryptedSharedPrefsHelper.getStringValueForKey(KEEP_ALIVE_PING_SUBSCRIPTION_STATE)
    }

    fun resetKeepAliveSubscriptionState() {
        encryptedSharedPrefsHelper.resetValueForKey(KEEP_ALIVE_PING_SUBSCRIPTION_STATE)
    }

    fun setLastSubscriptionAppId(appId: String) {
        encryptedSharedPrefsHelper.saveStringValueForKey(LAST_SUBSCRIPTION_CHANGE_EVENT_APP_ID, appId)
    }

    fun getLastSubscriptionAppId(): String? {
        return encryptedSharedPrefsHelper.getStringValueForKey(LAST_SUBSCRIPTION_CHANGE_EVENT_APP_ID)
    }

    fun resetLastSubscriptionAppId() {
        encryptedSharedPrefsHelper.resetValueForKey(LAST_SUBSCRIPTION_CHANGE_EVENT_APP_ID)
    }

    fun setLastSubscriptionStatus(status: String) {
        encryptedSharedPrefsHelper.saveStringValueForKey(LAST_SUBSCRIPTION_CHANGE_EVENT_STATUS, status)
    }

    fun getLastSubscriptionStatus(): String? {
        return encryptedSharedPrefsHelper.getStringValueForKey(LAST_SUBSCRIPTION_CHANGE_EVENT_STATUS)
    }

    fun resetLastSubscriptionStatus() {
        encryptedSharedPrefsHelper.resetValueForKey(LAST_SUBSCRIPTION_CHANGE_EVENT_STATUS)
    }

    /**
     * Uses the literal key "state" instead of a companion constant, so the getter below must spell
     * the same literal for reads to match writes.
     */
    fun setState(state: Boolean) {
        encryptedSharedPrefsHelper.saveBooleanValueForKey("state", state)
    }

    /**
     * Same tri-state pattern as userNotificationsPermissionPreference: null means the flag was
     * never written, not false.
     */
    fun getState(): Boolean? {
        return if (encryptedSharedPrefsHelper.containsKey("state")) {
            encryptedSharedPrefsHelper.getBooleanValueForKey("state")
        } else {
            null
        }
    }

    /**
     * None of these keys is read or written elsewhere in this class, so this reset leaves every
     * value the getters above return untouched.
     */
    fun resetFeatureSettings() {
        val featureSettingsKeys = arrayOf(
            "app_lock_feature_settings",
            "vpn_notification_settings_key",
            "web_protection_feature_settings",
            "antimalware_feature_activation_notifications_settings",
            "antimalware_auto_scan_overlay_settings",
            "antimalware_auto_scan_toasts_settings",
            "antimalware_manual_scan_states_notification_settings",
            "antimalware_threats_names_settings",
            "antimalware_threats_detected_notifications_settings",
            "app_anomaly_threats_detected_notifications_settings",
            "app_anomaly_event_overlay_settings",
            "anti_theft_feature_settings",
            "anti_theft_notifications_settings",
            "ask_for_more_time_notification_settings",
            "time_notifications_settings",
            "scan_completed_notification_settings",
            "scam_alert_threat_url_notification_settings",
            "scam_alert_threat_url_alert_overlay_settings",
            "scam_alert_notifications_settings",
            "chat_protection_threat_url_notification_settings",
            "chat_protection_threat_url_alert_overlay_settings",
            "chat_protection_notifications_settings",
            "common_feature_settings"
        )

        // The spread operator passes the array as the helper's varargs, so all keys go through a
        // single call.
        encryptedSharedPrefsHelper.resetValuesForKeys(*featureSettingsKeys)
    }

    /**
     * Clears a fixed list of configuration keys in the encrypted store. As with
     * resetFeatureSettings, none of them overlaps the companion constants, so theme, keep-alive
     * and subscription values survive this reset.
     */
    fun resetAppConfig() {
        val appConfigKeys = arrayOf(
            "partnerId",
            "appId",
            "firebaseId",
            "clientId",
            "productIdWhitelist",
            "appLockMaxPhotos",
            "antiTheftMaxPhotos",
            "typeLogin",
            "revokedVpnNotification",
            "fentaRelTunnelModeWithFirewall",
            "vpn_engagement_notifications_supported",
        )

        // The spread operator again hands the whole list to the helper in one call.
        encryptedSharedPrefsHelper.resetValuesForKeys(*appConfigKeys)
    }
}
