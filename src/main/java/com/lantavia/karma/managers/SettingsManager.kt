/*
 * Persists the SDK's settings in a private SharedPreferences file that init must open first. Until
 * then every getter returns its fallback (false, null, 0, null) and every setter does nothing. It
 * holds the reports switch, the server URL, the last keep-alive time and an integrator's
 * keep-alive extra map, stored as one JSON string of string values.
 */
package com.lantavia.karma.managers

import android.content.Context
import android.content.SharedPreferences
import com.bd.android.shared.extensions.isNotNullOrEmpty
import org.json.JSONObject

internal object SettingsManager {

    private const val PREFS_FILE_NAME = "karma.sdk.settings"

    private const val PREF_KARMA_REPORTS_STATUS = "PREF_KARMA_REPORTS_STATUS"
    private const val PREF_KARMA_URL = "PREF_KARMA_URL"
    private const val PREF_LAST_KEEP_ALIVE_TIME = "PREF_LAST_KEEP_ALIVE_TIME"
    private const val PREF_INTEGRATOR_KEEP_ALIVE_EXTRA = "PREF_INTEGRATOR_KEEP_ALIVE_EXTRA"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Reads true when nothing was stored, but false before init.
     */
    var karmaReportsStatus: Boolean
        get() = prefs?.getBoolean(PREF_KARMA_REPORTS_STATUS, true) ?: false
        set(enabled) = prefs?.edit()?.putBoolean(PREF_KARMA_REPORTS_STATUS, enabled)?.apply() ?: Unit

    var karmaUrl: String?
        get() = prefs?.getString(PREF_KARMA_URL, null)
        set(url) {
            // A null, empty or blank URL is ignored, so the stored URL is kept rather than
            // cleared.
            val urlToSet = url.takeIf { it.isNotNullOrEmpty() }?.takeIf { it.isNotBlank() }
            urlToSet?.let { prefs?.edit()?.putString(PREF_KARMA_URL, it)?.apply() }
        }

    var lastKeepAliveTime: Long
        get() = prefs?.getLong(PREF_LAST_KEEP_ALIVE_TIME, 0) ?: 0
        set(time) = prefs?.edit()?.putLong(PREF_LAST_KEEP_ALIVE_TIME, time)?.apply() ?: Unit

    fun getIntegratorKeepAliveExtraData(): Map<String, String>? {
        val extra = prefs?.getString(PREF_INTEGRATOR_KEEP_ALIVE_EXTRA, null)
            ?.takeIf { it.isNotBlank() }
            ?: return null

        return try {
            val json = JSONObject(extra)
            val map = mutableMapOf<String, String>()

            json.keys().forEach {
                map[it] = json.optString(it)
            }

            map.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            // Unparseable JSON is removed so later reads don't fail on it again; the caller gets
            // null.
            prefs?.edit()?.remove(PREF_INTEGRATOR_KEEP_ALIVE_EXTRA)?.apply()
            null
        }
    }

    fun setIntegratorKeepAliveExtraData(keepAliveExtraData: Map<String, Any>?) {
        val prefsEdit = prefs?.edit() ?: return

        if (keepAliveExtraData.isNullOrEmpty()) {
            // Remove anything in case of a null or empty map
            prefsEdit.remove(PREF_INTEGRATOR_KEEP_ALIVE_EXTRA).apply()
            return
        }

        val json = JSONObject()
        // Values are stored through toString, so a map of "count" to 3 is saved as {"count":"3"}
        // and read back as the string "3".
        keepAliveExtraData.forEach {
            json.put(it.key, it.value.toString())
        }

        prefsEdit.putString(PREF_INTEGRATOR_KEEP_ALIVE_EXTRA, json.toString()).apply()
    }

}
