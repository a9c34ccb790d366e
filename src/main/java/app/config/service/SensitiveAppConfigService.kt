/*
 * Holds a SensitiveAppConfig supplied from outside; reading it before setSensitiveAppConfig
 * throws.
 */
package app.config.service

import com.lantavia.evrovio.model.app_config.SensitiveAppConfig

class SensitiveAppConfigService {
    private var sensitiveAppConfig: SensitiveAppConfig? = null

    fun getSensitiveAppConfig(): SensitiveAppConfig? {
        // Never returns null despite the nullable return type.
        return sensitiveAppConfig ?: throw Exception("Attempted to retrieve null sensitive app config")
    }

    fun setSensitiveAppConfig(config: SensitiveAppConfig) {
        sensitiveAppConfig = config
    }
}
