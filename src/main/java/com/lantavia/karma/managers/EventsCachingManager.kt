/*
 * Remembers the last reported value of each setting, per feature, in a private preferences file,
 * so a settings-changed event is made only when the value really changed. Before init nothing is
 * remembered and every read gives an empty string.
 */
package com.lantavia.karma.managers

import android.content.Context
import android.content.SharedPreferences

internal object EventsCachingManager {

    private const val PREFS_FILE_NAME = "karma.sdk.events.cache"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getSettingState(feature: String, settingName: String): String =
        prefs?.getString(key(feature, settingName), null) ?: ""

    fun saveSettingState(feature: String, settingName: String, value: String) {
        prefs?.edit()?.putString(key(feature, settingName), value)?.apply()
    }

    private fun key(feature: String, settingName: String) = "$feature.$settingName"
}
