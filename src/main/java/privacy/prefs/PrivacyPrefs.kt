/*
 * Stores the privacy SDK's settings in one private SharedPreferences file: overflow entries as a
 * JSON string, check timestamps, the periodic check interval and status, and the inventory and
 * scan limits. Each getter falls back to a fixed default when its key has never been written.
 */
package privacy.prefs

import android.content.Context
import com.lantavia.evrovio.sdk.core.EvroVioProvider

object PrivacyPrefs {

    /**
     * This reads EvroVioProvider.context when the object is first accessed, so that context must
     * already be available before any getter or setter runs.
     */
    private val mPrefs = EvroVioProvider.context.getSharedPreferences("BD_PRIVACY_SDK_SETTINGS", Context.MODE_PRIVATE)

    /**
     * Returns 10 until setInventoryLimit stores a value.
     */
    fun getInventoryLimit() =
        mPrefs.getInt(
            "PREF_ACCOUNT_PRIVACY_INVENTORY_LIMIT",
            10
        )

    /**
     * Returns an empty string both when the key is absent and when the stored value is null, so
     * callers never receive null.
     */
    fun getOverflowEntriesGson(): String =
        mPrefs.getString("PREF_OVERFLOW_ENTRIES_GSON", "") ?: ""

    fun getLastCheckTimestamp() =
        mPrefs.getLong("PREF_OVERFLOW_LAST_CHECK_TIMESTAMP", 0L)

    /**
     * Returns 3 until setPeriodicCheckDays stores a value.
     */
    fun getPeriodicCheckDays() =
        mPrefs.getInt("PREF_OVERFLOW_PERIODIC_CHECK_DAYS", 3)

    fun getPeriodicCheckStatus() =
        mPrefs.getBoolean(
            "PREF_OVERFLOW_PERIODIC_CHECK_STATUS",
            false
        )

    /**
     * Returns 0 until setScanLimit stores a value.
     */
    fun getScanLimit() =
        mPrefs.getInt(
            "PREF_ACCOUNT_PRIVACY_SCAN_LIMIT",
            0
        )

    @JvmStatic
    fun setInventoryLimit(iValue: Int) {
        with(mPrefs.edit()) {
            putInt("PREF_ACCOUNT_PRIVACY_INVENTORY_LIMIT", iValue)
            // apply() writes to disk in the background, but the new value is visible to the
            // getters here as soon as this returns.
            apply()
        }
    }

    fun setOverflowEntriesGson(sValue: String) {
        with(mPrefs.edit()) {
            putString("PREF_OVERFLOW_ENTRIES_GSON", sValue)
            apply()
        }
    }

    fun setLastCheckTimestamp(timestamp: Long) {
        with(mPrefs.edit()) {
            putLong("PREF_OVERFLOW_LAST_CHECK_TIMESTAMP", timestamp)
            apply()
        }
    }

    fun setLastScanTimestamp(timestamp: Long) {
        with(mPrefs.edit()) {
            putLong("PREF_OVERFLOW_LAST_SCAN_TIMESTAMP", timestamp)
            apply()
        }
    }


    fun setPeriodicCheckDays(daysNr: Int) {
        with(mPrefs.edit()) {
            putInt("PREF_OVERFLOW_PERIODIC_CHECK_DAYS", daysNr)
            apply()
        }
    }

    fun setPeriodicCheckStatus(status: Boolean) {
        with(mPrefs.edit()) {
            putBoolean("PREF_OVERFLOW_PERIODIC_CHECK_STATUS", status)
            apply()
        }
    }

    @JvmStatic
    fun setScanLimit(iValue: Int) {
        with(mPrefs.edit()) {
            putInt("PREF_ACCOUNT_PRIVACY_SCAN_LIMIT", iValue)
            apply()
        }
    }

}
