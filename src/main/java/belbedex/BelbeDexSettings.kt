/*
 * Stores the chat protection on/off state in a private preferences file and pushes each change to
 * ZenlaVexApi as a feature state. isBelbeDexOn reads that state, first moving older keys
 * into it. The object's preferences are opened from EvroVioProvider.context on first use, so that
 * context must be set before any call.
 */
package belbedex

import android.content.Context
import android.content.SharedPreferences
import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.belbedex.sdk.commands.CommandsHandlerImpl
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import app.consent.Feature
import app.consent.FeatureState
import app.consent.FeatureStateBuilder
import logging.Logger
import app.alert.ZenlaVexApi

internal object BelbeDexSettings {
    private val sharedPreferences: SharedPreferences = EvroVioProvider.context.getSharedPreferences(
        "CHAT_PROTECTION_MODULE_SETTINGS",
        Context.MODE_PRIVATE
    )

    /**
     * Serves as a discard callback for the start command sent during migration.
     */
    private fun ignoreResponse(response: EvroVioResponse<*, *>) = Unit

    /**
     * Checks three sources in order. Each migration key is removed once read, so each migration
     * runs at most once.
     */
    fun isBelbeDexOn(): Boolean {
        var bChatProtOn = false
        val sharedPrefsBMS = EvroVioProvider.context.getSharedPreferences("LANTAVIA_SETTINGS", Context.MODE_PRIVATE)
        //migrate the last state kept in the BMS settings and turn the feature on
        if (sharedPrefsBMS != null && sharedPrefsBMS.contains("PREF_CHAT_PROTECTION_LAST_STATE_ENABLED")) {
            // This value is only logged; the result is forced to true below, whatever was stored.
            bChatProtOn = sharedPrefsBMS.getBoolean("PREF_CHAT_PROTECTION_LAST_STATE_ENABLED", false)
            Logger.debug("CHAT_PROTECTION", "find belbeDexLastState sharedPrefs enabled in BMS: $bChatProtOn")

            val spEditor = sharedPrefsBMS.edit()
            spEditor.remove("PREF_CHAT_PROTECTION_LAST_STATE_ENABLED")
            spEditor.apply()
            Logger.debug("CHAT_PROTECTION", "remove belbeDexLastState sharedPrefs in BMS: $bChatProtOn")
            // Besides sending CMD_START, this branch stores true in PREF_CHAT_SCAN_STATUS, so
            // later calls read that status instead.
            CommandsHandlerImpl.sendBelbeDexCommand(CHAT_PROTECTION.CMD_START(::ignoreResponse))
            setScanStatus(true)
            bChatProtOn = true
        } else if (sharedPreferences != null && sharedPreferences.contains("IS_FEATURE_ON")) {
            //migrate the legacy feature flag to the scan status
            bChatProtOn = sharedPreferences.getBoolean("IS_FEATURE_ON", false)
            // The legacy IS_FEATURE_ON value is removed and copied into PREF_CHAT_SCAN_STATUS
            // through setScanStatus, which also pushes it to ZenlaVexApi.
            val spEditor = sharedPreferences.edit()
            spEditor.remove("IS_FEATURE_ON")
            spEditor.apply()
            setScanStatus(bChatProtOn)
        } else if (sharedPreferences != null) {
            // With no migration keys present, a missing status reads as false.
            bChatProtOn = sharedPreferences.getBoolean("PREF_CHAT_SCAN_STATUS", false)
        }
        return bChatProtOn
    }

    /**
     * ZenlaVexApi is updated first. The flag is then written with apply, which persists in the
     * background while the new value is readable at once.
     */
    fun setScanStatus(bStatus: Boolean) {
        Logger.debug("CHAT_PROTECTION", "setBelbeDexStatus: $bStatus")
        ZenlaVexApi.registerListener(
            EvroVioProvider.context,
            FeatureStateBuilder().setFeatureState(
                feature = Feature.CHAT_PROTECTION,
                featureState = if (bStatus) FeatureState.ENABLED else FeatureState.DISABLED
            )
        )
        val editor = sharedPreferences.edit()
        editor.putBoolean("PREF_CHAT_SCAN_STATUS", bStatus)
        editor.apply()
    }

    /**
     * Removes every key in this module's file, including the scan status. isBelbeDexOn then
     * returns false unless a migration key remains in the other settings file.
     */
    fun clearSettings() {
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }
}
