/*
 * Reads the bundled config.json asset once into an AppConfig through Moshi and answers questions
 * about it. Every query goes through getAppConfig, which runs initDefaultConfig on first use, so
 * callers need no explicit init step. The parsed value is then cached in appConfig and reused.
 */
package app.config.service

import android.content.Context
import com.lantavia.evrovio.model.app_config.AppConfig
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.openAsset
import com.squareup.moshi.Moshi

class AppConfigService constructor(
    private val context: Context,
    private val moshi: Moshi
) {
    /**
     * Null until the first successful parse; once set, it is never replaced.
     */
    private var appConfig: AppConfig? = null

    fun getAppConfig() : AppConfig {
        if (appConfig == null) {
            // lazy load
            initDefaultConfig()
        }
        // Throws when the asset parsed to null, so callers never receive a null config.
        return appConfig ?: throw Exception("AppConfigService - Failed to resolve default appConfig")
    }

    fun isPartnerModule(module: String) : Boolean {
        val appConfig = getAppConfig()
        return appConfig?.partnerModules?.contains(module) ?: false
    }

    fun getPartnerId() : String? {
        return getAppConfig()?.partnerId
    }

    fun isKnownAppId(targetAppId: String) : Boolean {
        val appConfig = getAppConfig()
        // True when targetAppId equals the main Android id or appears in either extra id list; a
        // missing list counts as no match.
        return (appConfig.appIdAndroid == targetAppId) ||
                (appConfig.additionalFeatureAppIdsAndroid?.contains(targetAppId) == true) ||
                (appConfig.additionalManagementAppIds?.contains(targetAppId) == true)
    }

    fun initDefaultConfig() {
        if (appConfig != null) {
            DebugLogger.i(TAG, "default appConfig already initialised")
            return
        }
        DebugLogger.i(TAG, "Init default AppConfig - START")
        val jsonAppConfig = openAsset(APP_CONFIG_ASSET_FILE_NAME, context)
        if (jsonAppConfig != null) {
            appConfig = moshi.adapter(AppConfig::class.java).fromJson(jsonAppConfig)
            DebugLogger.i(TAG, "Init default AppConfig - DONE")
        } else {
            // A missing asset is fatal here rather than falling back to empty defaults.
            throw Exception("AppConfigService - Failed to resolve default appConfig - needs [$APP_CONFIG_ASSET_FILE_NAME] config in flutter app /android native assets res")
        }
    }

    companion object {
        private const val TAG = "AppConfigService"
        private const val APP_CONFIG_ASSET_FILE_NAME = "config.json"
    }
}
