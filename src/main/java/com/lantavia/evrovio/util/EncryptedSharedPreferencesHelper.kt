/*
 * Wraps one encrypted SharedPreferences file behind typed read, write and remove calls keyed by
 * plain strings. Construction builds an AES256-GCM master key, then opens the named file with it,
 * so every later call reads and writes ciphertext through that one instance. Readers pass straight
 * to the store and return the caller's default when a key is absent. Writers share a single editor
 * created at construction and apply after each put, while the removal methods open a fresh editor
 * for each call. The companion object fixes the file name and the key names that callers use.
 */
package com.lantavia.evrovio.util

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Each instance opens the store itself, so two instances built from equivalent contexts read and
 * write the same underlying file.
 */
class EncryptedSharedPreferencesHelper(
    val context: Context
) {
    /**
     * Must be built before the store below, because property initializers run in declaration order
     * and the store's creation takes this key as an argument.
     */
    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted with deterministic AES256-SIV, so the same name always maps to the
     * same stored entry and lookups by name work; values use AES256-GCM.
     */
    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        EVROVIO_SERVICE_ENCRYPTED_SHARED_PREF_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Created once and reused by every save method, so all puts from this instance go through the
     * same editor object.
     */
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()

    companion object {
        // Changing this name points the helper at a different, empty file, and everything stored
        // under the old name is no longer read.
        private const val EVROVIO_SERVICE_ENCRYPTED_SHARED_PREF_NAME = "evrovio_service_encrypted_shared_pref"

        // Only the string values are stored on disk, so renaming a constant is harmless but
        // changing its value orphans data already saved under the old value.
        const val CREDENTIALS_KEY = "credentials_key"
        const val UPDATE_TO_DIP_NOTIFICATION_TRIGGERED_KEY = "update_to_dip_notification_triggered_key"
        const val NEW_PASSWORD_MANAGER_NOTIFICATION_TRIGGERED_KEY = "new_password_manager_notification_triggered_key"
        const val ADVANCED_PROTECTION_MODE_ENABLED_NOTIFICATION_TRIGGERED_KEY = "advanced_protection_mode_enabled_notification_triggered_key"
        const val ASK_FOR_MORE_TIME_NOTIFICATION_SETTINGS_KEY = "ask_for_more_time_notification_settings"
        const val APP_MODE_SELECTION_KEY = "app_mode_selection_key"
        const val THEME_MODE_SETTING_KEY = "theme_mode_key"
        const val DEVICE_ID_KEY = "device_id"

        const val VPN_KILL_SWITCH_PREFERENCE_KEY = "vpn_kill_switch_preference_key"
        const val VPN_NOTIFICATION_SETTINGS_KEY = "vpn_notification_settings_key"

        // The value is the bare word "state", so any other caller storing under "state" in this
        // file shares the same entry.
        const val KARMA_ENABLED_STATE_KEY = "state"

        const val ANTIMALWARE_FEATURE_ACTIVATION_NOTIFICATIONS_SETTINGS_KEY = "antimalware_feature_activation_notifications_settings"
        const val ANTIMALWARE_MANUAL_SCAN_STATES_NOTIFICATION_SETTINGS_KEY = "antimalware_manual_scan_states_notification_settings"
        const val ANTIMALWARE_THREATS_DETECTED_NOTIFICATIONS_SETTINGS_KEY = "antimalware_threats_detected_notifications_settings"
        const val APP_ANOMALY_THREATS_DETECTED_NOTIFICATIONS_SETTINGS_KEY = "app_anomaly_threats_detected_notifications_settings"
        const val EVROVIO_SCHEDULED_NOTIFICATIONS_KEY = "evrovio_scheduled_notifications_key"
        const val KEEP_ALIVE_PING_APP_BUNDLE_ID_KEY = "keep_alive_ping_app_bundle_id_key"
        const val USER_NOTIFICATIONS_PERMISSION_PREFERENCE_KEY = "user_notifications_permission_preference_key"
        const val APP_PUSH_NOTIFICATIONS_CONFIG_KEY = "app_push_notifications_config_key"
        const val TIME_NOTIFICATIONS_SETTINGS_KEY = "time_notifications_settings"
        const val ANTI_THEFT_NOTIFICATIONS_SETTINGS_KEY = "anti_theft_notifications_settings"
        const val CHAT_PROTECTION_NOTIFICATIONS_SETTINGS = "chat_protection_notifications_settings"
        const val KEEP_ALIVE_PING_ACTIVE_SUBSCRIPTION_SERVICE_ID_KEY = "keep_alive_ping_active_subscription_service_id_key"
        const val KEEP_ALIVE_PING_SUBSCRIPTION_STATE_KEY = "keep_alive_ping_subscription_state_key"
        const val COMMON_FEATURE_SETTINGS_KEY = "common_feature_settings"
        const val ANTIMALWARE_AUTO_SCAN_TOASTS_SETTINGS_KEY = "antimalware_auto_scan_toasts_settings"
        const val ANTIMALWARE_AUTO_SCAN_OVERLAY_SETTINGS_KEY = "antimalware_auto_scan_overlay_settings"
        const val APP_ANOMALY_EVENT_OVERLAY_SETTINGS_KEY = "app_anomaly_event_overlay_settings"
        const val APP_LOCK_FEATURE_SETTINGS_KEY = "app_lock_feature_settings"
        const val ANTI_THEFT_FEATURE_SETTINGS_KEY = "anti_theft_feature_settings"
        const val CHAT_PROTECTION_THREAT_URL_ALERT_OVERLAY_SETTINGS = "chat_protection_threat_url_alert_overlay_settings"
        const val CHAT_PROTECTION_THREAT_URL_NOTIFICATION_SETTINGS = "chat_protection_threat_url_notification_settings"
        const val SCAM_ALERT_NOTIFICATIONS_SETTINGS = "scam_alert_notifications_settings"
        const val SCAM_ALERT_THREAT_URL_ALERT_OVERLAY_SETTINGS = "scam_alert_threat_url_alert_overlay_settings"
        const val SCAM_ALERT_THREAT_URL_NOTIFICATION_SETTINGS = "scam_alert_threat_url_notification_settings"
        const val WEB_PROTECTION_FEATURE_SETTINGS_KEY = "web_protection_feature_settings"
        const val VPN_DEFAULT_CONNECTION_OPTIONS_FEATURE_SETTINGS = "vpn_default_connection_options_feature_settings"
        const val VPN_ACTIVE_CONNECTION_OPTIONS_FEATURE_SETTINGS = "vpn_active_connection_options_feature_settings"
        const val VPN_DRAFT_CONNECTION_OPTIONS_FEATURE_SETTINGS = "vpn_draft_connection_options_feature_settings"
        const val VPN_PRODUCT_AGREEMENT_STATE_FEATURE_SETTINGS = "vpn_product_agreement_state_feature_settings"
        const val VPN_UNSECURED_WIFI_PROTECTION_STATE_FEATURE_SETTINGS = "vpn_unsecured_wifi_protection_state_feature_settings"
        const val SCAN_COMPLETED_NOTIFICATION_SETTINGS_KEY = "scan_completed_notification_settings"
        const val LAST_SUBSCRIPTION_CHANGE_EVENT_APPID_KEY = "last_subscription_change_event_appid_key"
        const val LAST_SUBSCRIPTION_CHANGE_EVENT_STATUS_KEY = "last_subscription_change_event_status_key"
        const val ANTIMALWARE_FIRST_SCAN_MANUAL_COMPLETED_ISSUES_MGMT_KEY = "antimalware_first_manual_scan_completed_issues_mgmt_key"
        const val ANTIMALWARE_THREATS_NAMES_SETTINGS_KEYANTIMALWARE_THREATS_NAMES_SETTINGS_KEY = "antimalware_threats_names_settings"
        const val NEW_WEB_PROTECTION_NOTIFICATION_TRIGGERED_KEY = "new_web_protection_notification_triggered_key"
        const val SUBSCRIPTIONS_LIST_SETTINGS_KEY = "list_subscriptions_feature_settings"

        // This group uses camelCase values, unlike the snake_case keys above; the value must match
        // exactly what was stored earlier for a read to find it.
        const val INIT_SDK_OFFLINE_IS_VPN_ENGAGEMENT_NOTIFICATIONS_SUPPORTED_KEY = "vpn_engagement_notifications_supported"
        const val INIT_SDK_OFFLINE_CACHED_APPLOCK_MAX_PHOTO_KEY = "appLockMaxPhotos"
        const val INIT_SDK_OFFLINE_CACHED_ANTITHEFT_MAX_PHOTOS_KEY = "antiTheftMaxPhotos"
        const val INIT_SDK_OFFLINE_CACHED_CLIENT_APP_ID_KEY = "clientId"
        const val INIT_SDK_OFFLINE_CACHED_PARAM_APP_ID_KEY = "appId"
        const val INIT_SDK_OFFLINE_CACHED_PARAM_PARTNER_ID_KEY = "partnerId"
        const val INIT_SDK_OFFLINE_CACHED_TYPE_LOGIN_KEY = "typeLogin"
        const val INIT_SDK_OFFLINE_CACHED_FIREBASE_APP_ID_KEY = "firebaseId"
        const val INIT_SDK_OFFLINE_CACHED_REVOKED_VPN_NOTIFICATION_KEY = "revokedVpnNotification"
        const val INIT_SDK_OFFLINE_CACHED_WP_TUNNEL_MODE_WITH_FIREWALL_KEY = "fentaRelTunnelModeWithFirewall"
        const val INIT_SDK_OFFLINE_CACHED_PRODUCT_ID_WHITELIST_KEY = "productIdWhitelist"
    }

    /**
     * Reports presence only: a stored false, zero or empty set still counts as present, so use
     * this to tell "never saved" apart from a default.
     */
    fun containsKey(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    /**
     * Returns defaultValue when the key is absent; for example, an unset key read with no second
     * argument yields false.
     */
    fun getBooleanValueForKey(key: String, defaultValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    fun getFloatValueForKey(key: String, defaultValue: Float = 0F): Float {
        return sharedPreferences.getFloat(key, defaultValue)
    }

    fun getIntValueForKey(key: String, defaultValue: Int = 0): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    fun getLongValueForKey(key: String, defaultValue: Long = 0): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

    /**
     * The return type is nullable because the platform getter is declared that way, even though
     * the default here is an empty set rather than null.
     */
    fun getStringSetValueForKey(key: String, default: Set<String> = emptySet()): Set<String>? {
        return sharedPreferences.getStringSet(key, default)
    }

    /**
     * With no default given, an absent key yields null, so callers must handle null for keys that
     * have never been written.
     */
    fun getStringValueForKey(key: String, defaultValue: String? = null): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    /**
     * Wipes every entry in this encrypted file at once, including credentials, device id and
     * cached offline init values, not just one feature's settings.
     */
    fun resetAllSharedPrefs() {
        sharedPreferences.edit().apply {
            clear()
            apply()
        }
    }

    /**
     * Uses a new editor rather than the shared one, so this removal is applied on its own.
     */
    fun resetValueForKey(key: String) {
        sharedPreferences.edit().apply {
            remove(key)
            apply()
        }
    }

    /**
     * Every key is queued on the same editor and one apply writes them together; with no keys
     * passed, apply runs with nothing queued.
     */
    fun resetValuesForKeys(vararg keys: String) {
        sharedPreferences.edit().apply {
            keys.map { remove(it) }
            apply()
        }
    }

    /**
     * apply writes asynchronously, so a reader on the same instance sees the new value, but the
     * write to disk may finish later.
     */
    fun saveBooleanValueForKey(key: String, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }

    fun saveFloatValueForKey(key: String, value: Float) {
        editor.putFloat(key, value).apply()
    }

    fun saveIntValueForKey(key: String, value: Int) {
        editor.putInt(key, value).apply()
    }

    fun saveLongValueForKey(key: String, value: Long) {
        editor.putLong(key, value).apply()
    }

    fun saveStringSetValueForKey(key: String, value: Set<String>) {
        editor.putStringSet(key, value).apply()
    }

    /**
     * Accepts null and passes it straight to the editor, unlike the other save methods, which take
     * only non-null values.
     */
    fun saveStringValueForKey(key: String, value: String?) {
        editor.putString(key, value).apply()
    }
}
