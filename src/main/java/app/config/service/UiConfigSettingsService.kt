/*
 * Resolves the light or dark ThemeData from the theme section of config.json and a user theme mode
 * persisted in PreferencesStore. getThemeData lazily runs init, which parses the asset once and
 * then reads the stored mode. setThemeMode updates both memory and storage.
 */
package app.config.service

import android.content.Context
import app.prefs.PreferencesStore
import com.lantavia.evrovio.model.settings.common.theme.ThemeConfig
import com.lantavia.evrovio.model.settings.common.theme.ThemeData
import com.lantavia.evrovio.model.settings.common.theme.ThemeMode
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.isSystemDarkThemeOn
import com.lantavia.evrovio.util.openAsset
import com.squareup.moshi.Moshi
import org.json.JSONObject

class UiConfigSettingsService constructor(
    private val settingsStoreManager: PreferencesStore,
    private val moshi: Moshi,
    private val context: Context
) {
    private var themeConfig: ThemeConfig? = null
    /**
     * Null until loadThemeMode or a valid setThemeMode runs; while null, isDarkThemeActive yields
     * false, so the light theme is used.
     */
    private var themeMode: ThemeMode? = null

    fun getThemeData(): ThemeData {
        // init runs only while themeConfig is null, so once the asset is parsed, later calls skip
        // reloading the stored mode.
        if (themeConfig == null) {
            // lazy load
            init()
        }
        if (themeConfig != null) {
            return if (isDarkThemeActive()) themeConfig!!.darkTheme else themeConfig!!.lightTheme
        } else {
            throw Exception("UiConfigSettingsService - Failed to resolve default themeConfig")
        }
    }

    /**
     * The raw string is stored even when ThemeMode.fromString rejects it. In that case the
     * in-memory mode keeps its previous value until loadThemeMode reads the string back and falls
     * back to light.
     */
    fun setThemeMode(themeModeValue: String) {
        val parsedThemeModeValue = ThemeMode.fromString(themeModeValue)
        if (parsedThemeModeValue != null) {
            themeMode = parsedThemeModeValue
        }
        settingsStoreManager.setThemeMode(themeModeValue)
    }

    fun initDefaultConfig() {
        if (themeConfig != null) {
            DebugLogger.i(TAG, "default uiConfig already initialised")
            return
        }
        DebugLogger.i(TAG, "Init default UiConfig - START")
        val jsonAppConfig = openAsset(APP_CONFIG_ASSET_FILE_NAME, context)
        if (jsonAppConfig != null) {
            // The org.json getString call throws when the theme key is absent, so a config without
            // it fails here.
            val themeConfigJsonString = JSONObject(jsonAppConfig).getString("theme")
            if (themeConfigJsonString != null) {
                themeConfig = ThemeConfig.createConfig(themeConfigJsonString, moshi)
            }
            DebugLogger.i(TAG, "Init default UiConfig - DONE")
        } else {
            throw Exception("UiConfigSettingsService - Failed to resolve default uiConfig - needs [$APP_CONFIG_ASSET_FILE_NAME] config in flutter app /android native assets res")
        }
    }

    fun loadThemeMode() {
        val storedThemeMode = ThemeMode.fromString(settingsStoreManager.getThemeMode())
        if (storedThemeMode == null) {
            DebugLogger.i(TAG, "Couldn't find user option for theme mode - setting default light")
        }
        // With nothing stored or an unrecognised value, LIGHT applies.
        themeMode = storedThemeMode ?: defaultThemeMode
    }

    fun init() {
        initDefaultConfig()
        loadThemeMode()
    }

    /**
     * SYSTEM checks the device setting on every call, so a system switch takes effect without
     * reloading; LIGHT or null gives false.
     */
    fun isDarkThemeActive(): Boolean =
        themeMode == ThemeMode.DARK || (themeMode == ThemeMode.SYSTEM && context.isSystemDarkThemeOn())

    companion object {
        private const val TAG = "UiConfigSettingsService"
        private const val APP_CONFIG_ASSET_FILE_NAME = "config.json"
        private val defaultThemeMode = ThemeMode.LIGHT
    }
}
