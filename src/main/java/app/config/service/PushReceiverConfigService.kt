/*
 * Derives a PushReceiverConfig from an AppConfig once and caches it for later reads.
 * initDefaultConfig must be called before getPushReceiverConfig; until then the getter logs an
 * error and returns null. Later init calls are ignored, so the first AppConfig passed in wins.
 */
package app.config.service

import com.lantavia.evrovio.model.app_config.AppConfig
import com.lantavia.evrovio.model.configs.push.PushDestinationAppIdTokenType
import com.lantavia.evrovio.model.push.receiver.PushReceiverConfig
import com.lantavia.evrovio.model.push.receiver.PushReceiverIntentFilterDataAuthority
import com.lantavia.evrovio.util.DebugLogger

class PushReceiverConfigService {
    private var pushReceiverConfig: PushReceiverConfig? = null

    fun getPushReceiverConfig() : PushReceiverConfig? {
        if (pushReceiverConfig == null) {
            DebugLogger.e(TAG, "Missing default pushReceiverConfig")
        }
        return pushReceiverConfig
    }

    fun initDefaultConfig(appConfig: AppConfig) {
        if (pushReceiverConfig != null) {
            DebugLogger.i(TAG, "default pushReceiverConfig already initialised")
            return
        }
        DebugLogger.i(TAG, "Init default pushReceiverConfig - START")
        // Five authorities are registered, each prefixed with partnerId and a dot. The first uses
        // the app's own Android id and the other four use the PushDestinationAppIdTokenType
        // values. With partnerId p and appIdAndroid a, the first authority is "p.a". Every second
        // argument is null.
        pushReceiverConfig = PushReceiverConfig(
            "bdpush",
            listOf(
                PushReceiverIntentFilterDataAuthority(
                    "${appConfig.partnerId}.${appConfig.appIdAndroid}",
                    null
                ),
                PushReceiverIntentFilterDataAuthority(
                    "${appConfig.partnerId}.${PushDestinationAppIdTokenType.connectMgmt.type}",
                    null
                ),
                PushReceiverIntentFilterDataAuthority(
                    "${appConfig.partnerId}.${PushDestinationAppIdTokenType.deviceInventory.type}",
                    null
                ),
                PushReceiverIntentFilterDataAuthority(
                    "${appConfig.partnerId}.${PushDestinationAppIdTokenType.nccParental.type}",
                    null
                ),
                PushReceiverIntentFilterDataAuthority(
                    "${appConfig.partnerId}.${PushDestinationAppIdTokenType.nccparentalMgmt.type}",
                    null
                )
            )
        )
        DebugLogger.i(TAG, "Init default pushReceiverConfig - DONE with: ${pushReceiverConfig.toString()}")
    }

    companion object {
        private const val TAG = "PushReceiverConfigService"
    }
}
