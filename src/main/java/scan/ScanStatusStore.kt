/*
 * Keeps the user's SMS and notification scanning switches in the app's shared preferences, so they
 * survive restarts. Both are off until the user turns them on. release drops the cached
 * preferences; the next call reads them again.
 */
package scan

import android.content.Context
import android.content.SharedPreferences
import com.lantavia.evrovio.sdk.core.EvroVioProvider

object ScanStatusStore {
    private const val PREFS_NAME = "scam_alert_scan_status"
    private const val KEY_SMS_SCAN = "sms_scan_enabled"
    private const val KEY_NOTIFICATION_SCAN = "notification_scan_enabled"

    private var prefs: SharedPreferences? = null

    @Synchronized
    private fun prefs(): SharedPreferences =
        prefs ?: EvroVioProvider.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { prefs = it }

    fun setSmsScanEnabled(enabled: Boolean) {
        prefs().edit().putBoolean(KEY_SMS_SCAN, enabled).apply()
    }

    fun isSmsScanEnabled(): Boolean = prefs().getBoolean(KEY_SMS_SCAN, false)

    fun setNotificationScanEnabled(enabled: Boolean) {
        prefs().edit().putBoolean(KEY_NOTIFICATION_SCAN, enabled).apply()
    }

    fun isNotificationScanEnabled(): Boolean = prefs().getBoolean(KEY_NOTIFICATION_SCAN, false)

    @Synchronized
    fun release() {
        prefs = null
    }
}
