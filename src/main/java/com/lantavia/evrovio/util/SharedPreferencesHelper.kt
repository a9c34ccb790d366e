/*
 * Stores a few service flags, timestamps and last-scan error details in one private preferences
 * file, with save, reset and get methods for each key. Every write opens its own editor and calls
 * apply(), so the in-memory value changes at once while the disk write runs in the background. A
 * read right after a save already sees the new value. After a reset removes a key, getters return
 * their defaults: 0 for timestamps, false for flags and null for error strings.
 */
package com.lantavia.evrovio.util

import android.content.Context
import android.content.SharedPreferences

/**
 * All reads and writes go through the one SharedPreferences instance taken at construction, and
 * the file name is fixed, so every instance of this class shares the same data.
 */
class SharedPreferencesHelper(val context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(EVROVIO_SERVICE_SHARED_PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        // Every key below lives in this one file, so renaming a key string leaves any value
        // already stored under the old name unreadable.
        private const val EVROVIO_SERVICE_SHARED_PREF_NAME = "evrovio_service_shared_pref"
        private const val EVROVIO_SERVICE_LAST_KEEP_ALIVE_PING_CALL_TIMESTAMP = "evrovio_service_last_keep_alive_ping_call_timestamp"
        private const val EVROVIO_SERVICE_LAST_SCAN_FINISHED_IN_BACKGROUND = "evrovio_service_last_scan_finished_in_background"
        private const val EVROVIO_SERVICE_SCAN_ERROR_CODE = "evrovio_service_scan_error_code"
        private const val EVROVIO_SERVICE_SCAN_ERROR_MESSAGE = "evrovio_service_scan_error_message"
        private const val EVROVIO_HAS_FLUTTER_FEATURE_SETTINGS_CLEANUP_BEEN_DONE = "evrovio_has_flutter_feature_settings_cleanup_been_done"
        private const val EVROVIO_DIGITAL_IDENTITY_PROTECTION_CREATION_TIMESTAMP = "evrovio_digital_identity_protection_creation_timestamp"
        private const val EVROVIO_DIGITAL_IDENTITY_PROTECTION_EMAIL_SENT_RECEIVED = "evrovio_digital_identity_protection_email_sent_received"
    }

    /**
     * Clears only the background-finish flag and both error fields; the ping timestamp, cleanup
     * flag and identity-protection entries stay. Each reset is its own apply(), so the three
     * removals do not happen as one edit.
     */
    fun resetAllAntimalwareSharedPrefs() {
        resetLastScanFinishedInBackground()
        resetFailedScanErrorCode()
        resetFailedScanErrorMessage()
    }

    //region lastPingTimestamp
    fun saveLastPingCallTimestamp(timestamp: Long) {
        with(sharedPreferences.edit()) {
            putLong(
                EVROVIO_SERVICE_LAST_KEEP_ALIVE_PING_CALL_TIMESTAMP,
                timestamp
            )
            apply()
        }
    }

    fun resetLastPingCallTimestamp() {
        with(sharedPreferences.edit()) {
            remove(EVROVIO_SERVICE_LAST_KEEP_ALIVE_PING_CALL_TIMESTAMP)
            apply()
        }
    }

    /**
     * Returns 0 both when no ping was ever saved and after a reset.
     */
    fun getLastPingCallTimestamp() =
        sharedPreferences.getLong(EVROVIO_SERVICE_LAST_KEEP_ALIVE_PING_CALL_TIMESTAMP, 0)
    //endregion

    //region failedScanErrorCode
    fun saveFailedScanErrorCode(code: String) {
        with(sharedPreferences.edit()) {
            putString(EVROVIO_SERVICE_SCAN_ERROR_CODE, code)
            apply()
        }
    }

    fun resetFailedScanErrorCode() {
        with(sharedPreferences.edit()) {
            remove(EVROVIO_SERVICE_SCAN_ERROR_CODE)
            apply()
        }
    }

    /**
     * Null means no code is stored; code and message use separate keys, so one can exist without
     * the other.
     */
    fun getFailedScanErrorCode(): String? =
        sharedPreferences.getString(EVROVIO_SERVICE_SCAN_ERROR_CODE, null)
    //endregion

    //region failedScanErrorMessage
    fun saveFailedScanErrorMessage(message: String) {
        with(sharedPreferences.edit()) {
            putString(EVROVIO_SERVICE_SCAN_ERROR_MESSAGE, message)
            apply()
        }
    }

    fun resetFailedScanErrorMessage() {
        with(sharedPreferences.edit()) {
            remove(EVROVIO_SERVICE_SCAN_ERROR_MESSAGE)
            apply()
        }
    }

    fun getFailedScanErrorMessage(): String? =
        sharedPreferences.getString(EVROVIO_SERVICE_SCAN_ERROR_MESSAGE, null)
    //endregion

    //region isLastScanFinishedInBackground
    fun setLasScanFinishedInBackground(scanFinishedInBackground: Boolean) {
        with(sharedPreferences.edit()) {
            putBoolean(EVROVIO_SERVICE_LAST_SCAN_FINISHED_IN_BACKGROUND, scanFinishedInBackground)
            apply()
        }
    }

    fun resetLastScanFinishedInBackground() {
        with(sharedPreferences.edit()) {
            remove(EVROVIO_SERVICE_LAST_SCAN_FINISHED_IN_BACKGROUND)
            apply()
        }
    }

    /**
     * False both when false was saved and when the key is absent or was reset.
     */
    fun isLastScanFinishedInBackground() =
        sharedPreferences.getBoolean(EVROVIO_SERVICE_LAST_SCAN_FINISHED_IN_BACKGROUND, false)
    //endregion

    // region hasFlutterFeatureSettingsCleanupBeenDone
    fun saveHasFlutterFeatureSettingsCleanupBeenDone(hasCleanupBeenDone: Boolean) {
        with(sharedPreferences.edit()) {
            putBoolean(EVROVIO_HAS_FLUTTER_FEATURE_SETTINGS_CLEANUP_BEEN_DONE, hasCleanupBeenDone)
            apply()
        }
    }

    /**
     * Although typed Boolean?, this always returns a non-null value, false when absent. No reset
     * exists for this key, so a saved true stays until the file is cleared.
     */
    fun hasFlutterFeatureSettingsCleanupBeenDone(): Boolean? =
        sharedPreferences.getBoolean(EVROVIO_HAS_FLUTTER_FEATURE_SETTINGS_CLEANUP_BEEN_DONE, false)
    //endregion

    // region digitalIdentityProtectionCreationTimestamp
    fun saveDigitalIdentityCreationTimestamp(timestamp: Long) {
        with(sharedPreferences.edit()) {
            putLong(EVROVIO_DIGITAL_IDENTITY_PROTECTION_CREATION_TIMESTAMP, timestamp)
            apply()
        }
    }

    fun resetDigitalIdentityCreationTimestamp() {
        with(sharedPreferences.edit()) {
            remove(EVROVIO_DIGITAL_IDENTITY_PROTECTION_CREATION_TIMESTAMP)
            apply()
        }
    }

    /**
     * Gives 0 rather than null when the key is missing, despite the nullable return type.
     */
    fun getDigitalIdentityCreationTimestamp(): Long? {
        return sharedPreferences.getLong(EVROVIO_DIGITAL_IDENTITY_PROTECTION_CREATION_TIMESTAMP, 0)
    }
    //endregion

    // region digitalIdentityProtectionEmailSentReceived
    fun saveDigitalIdentityEmailSentReceived(received: Boolean) {
        with(sharedPreferences.edit()) {
            putBoolean(EVROVIO_DIGITAL_IDENTITY_PROTECTION_EMAIL_SENT_RECEIVED, received)
            apply()
        }
    }

    fun resetDigitalIdentityEmailSentReceived() {
        with(sharedPreferences.edit()) {
            remove(EVROVIO_DIGITAL_IDENTITY_PROTECTION_EMAIL_SENT_RECEIVED)
            apply()
        }
    }

    /**
     * Defaults to false when nothing was saved or after the reset above.
     */
    fun getDigitalIdentityEmailSentReceived(): Boolean {
        return sharedPreferences.getBoolean(EVROVIO_DIGITAL_IDENTITY_PROTECTION_EMAIL_SENT_RECEIVED, false)
    }
    //endregion
}
