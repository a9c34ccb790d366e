/*
 * Builds a KarmaConfig from an AppConfig once and hands it out afterwards. initDefaultConfig must
 * run before getKarmaConfig, which otherwise logs an error and returns null.
 */
package app.config.service

import com.lantavia.evrovio.model.app_config.AppConfig
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.karma.KarmaConfig

class KarmaConfigService {
    private var karmaConfig: KarmaConfig? = null

    fun getKarmaConfig() : KarmaConfig? {
        if (karmaConfig == null) {
            DebugLogger.e(TAG, "Missing default karmaConfig")
        }
        return karmaConfig
    }

    fun initDefaultConfig(appConfig: AppConfig) {
        if (karmaConfig != null) {
            DebugLogger.i(TAG, "default karmaConfig already initialised")
            return
        }
        DebugLogger.i(TAG, "Init default KarmaConfig - START")
        // The first argument joins partnerId and appIdAndroid with a dot, so partner p and app a
        // give "p.a".
        karmaConfig = KarmaConfig(
            "${appConfig.partnerId}.${appConfig.appIdAndroid}",
            appConfig.appName,
            15,
            appConfig.karmaUrl,
            true
        )
        DebugLogger.i(TAG, "Init default KarmaConfig - DONE with: ${karmaConfig.toString()}")
    }

    companion object {
        private const val TAG = "KarmaConfigService"
    }
}
