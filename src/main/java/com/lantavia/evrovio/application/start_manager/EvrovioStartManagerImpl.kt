/*
 * Prepares the app at start-up: it wipes stale or outdated stored settings, checks subscriptions
 * through the bridge, pushes the stored analytics-collection flag into the Karma method handler,
 * registers the push and scheduled notification receivers once, and restores VPN, push and
 * permission settings saved earlier. Every collaborator comes in through the constructor, and the
 * preferences behind settingsStoreManager are the shared state most steps read or write. The
 * public methods do not depend on each other's order. Only restoreLastAppStartFeaturesSettings
 * blocks its caller, while cleanupDeprecatedFeatureSettingsAsync returns at once and does its work
 * on appCoroutineScope.
 */
package com.lantavia.evrovio.application.start_manager

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.VpnSettingsService
import com.lantavia.evrovio.datasource.services.receivers.EvrovioPushNotificationsReceiver
import com.lantavia.evrovio.datasource.services.receivers.EvrovioScheduledNotificationsReceiver
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioPushNotificationsManager
import com.lantavia.evrovio.framework.EvrovioScheduledNotificationsManager
import com.lantavia.evrovio.model.method.commands.KarmaMethods
import com.lantavia.evrovio.model.push.PushNotificationsConfig
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.FirebaseLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SharedPreferencesHelper
import com.squareup.moshi.Moshi
import app.config.service.AppConfigService
import app.config.service.PushReceiverConfigService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import app.prefs.PreferencesStore
import app.karma.EvrovioBridge
import app.karma.SimpleMethodCallHandler

internal class EvrovioStartManagerImpl(
    private val sharedPrefHelper: SharedPreferencesHelper,
    private val evrovioCommonRepository: EvrovioBridge,
    private val settingsStoreManager: PreferencesStore,
    private val pushReceiverConfigService: PushReceiverConfigService,
    private val pushNotificationsReceiver: EvrovioPushNotificationsReceiver,
    private val evrovioScheduledNotificationsReceiver: EvrovioScheduledNotificationsReceiver,
    private val evrovioScheduledNotificationsManager: EvrovioScheduledNotificationsManager,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val vpnSettingsService: VpnSettingsService,
    private val karmaRepository: SimpleMethodCallHandler,
    private val evrovioPushNotificationsManager: EvrovioPushNotificationsManager,
    private val moshi: Moshi,
    private val appCoroutineScope: AppCoroutineScope,
    private val appConfigService: AppConfigService
) : EvrovioStartManager {

    companion object {
        /**
         * Used only when settingsStoreManager.state is null, so with no stored value the Karma
         * handler is told collection is off.
         */
        const val DEFAULT_TRACKING_REPORT_STATE = false
    }

    @Throws(JSONException::class)
    private fun initialiseKarmaAnalyticsCollectionEnabledStateOffline() {
        // Null means no value was ever stored; a stored true or false is passed through unchanged.
        var enabled = settingsStoreManager.getState()
        if (enabled == null) {
            DebugLogger.i(PLUGIN_TAG, "EvrovioStartManagerImpl - Offline - Karma Analytics Collection No stored enable param value found - setting to default $DEFAULT_TRACKING_REPORT_STATE")
            enabled = DEFAULT_TRACKING_REPORT_STATE
        }

        // Builds a call whose arguments are the JSON object {"state": enabled}; with nothing
        // stored this becomes {"state": false}.
        val setTrackingState =
            MethodCall(
                KarmaMethods.SET_KARMA_ANALYTICS_COLLECTION_ENABLED.methodName,
                JSONObject().apply {
                    put("state", enabled)
                })

        // The callbacks only log, so neither success nor error reaches the caller; the returned
        // boolean is checked below.
        val isTrackingHandled = karmaRepository.resolveMethodCall(
            setTrackingState,
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    DebugLogger.i(
                        PLUGIN_TAG,
                        "EvrovioStartManagerImpl - Offline - Karma Analytics Collection Initialization successful"
                    )
                }

                override fun notImplemented() {
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    DebugLogger.e(
                        PLUGIN_TAG,
                        "EvrovioStartManagerImpl - Offline - Karma Analytics Collection Initialization error code: $errorCode, message: $errorMessage, details: $errorDetails"
                    )
                }
            }, false
        )

        // False means the handler did not take the method; this is logged only and never thrown.
        if (!isTrackingHandled) {
            DebugLogger.e(
                PLUGIN_TAG,
                "EvrovioStartManagerImpl - Offline - Karma Analytics Collection Initialization error - Failed to handled method: ${setTrackingState.method}"
            )
        }
    }

    override fun cleanupDeprecatedFeatureSettingsAsync() {
        // Launched on Dispatchers.Default so the preference work leaves the caller's thread; the
        // method returns before it finishes and gives no completion signal.
        appCoroutineScope.launch(Dispatchers.Default) {
            try {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "EvrovioStartManagerImpl - cleanupDeprecatedFeatureSettingsAsync START"
                )
                // Comparing with != true treats a null result the same as false, so cleanup runs
                // until the flag is stored. The flag is written last, so if a reset throws, the
                // flag stays unset and cleanup is tried again on the next call.
                if (settingsStoreManager.hasFlutterCleanupBeenDone() != true) {
                    settingsStoreManager.resetAppConfig()
                    settingsStoreManager.resetFeatureSettings()
                    settingsStoreManager.setFlutterCleanupDone(true)
                }
                DebugLogger.i(
                    PLUGIN_TAG,
                    "EvrovioStartManagerImpl - cleanupDeprecatedFeatureSettingsAsync END"
                )
            } catch (e: Exception) {
                // Any failure is swallowed and logged at debug level, so the caller never learns
                // the cleanup failed.
                DebugLogger.d(
                    PLUGIN_TAG,
                    "EvrovioStartManagerImpl - cleanupDeprecatedFeatureSettingsAsync ERROR $e"
                )
            }
        }
    }

    override fun cleanupLastAppStartStaleData() {
        // Clears the antimalware values kept in shared preferences.
        sharedPrefHelper.resetAllAntimalwareSharedPrefs()
        DebugLogger.i(PLUGIN_TAG, "EvrovioStartManagerImpl - cleanupLastAppStartStaleData END")
    }

    override fun initialiseKarmaSdkOffline() {
        // When the config says Karma reports are unsupported, neither step below runs.
        if (appConfigService.getAppConfig().karmaReportsSupported) {
            try {
                karmaRepository.isAvailable()
            } catch (e: Exception) {
                FirebaseLogger.trackNonFatal(e)
                DebugLogger.e(
                    PLUGIN_TAG,
                    "EvrovioStartManagerImpl - Offline - Karma SDK Initialization Exception: $e"
                )
            }
            // Kept in its own try block so an exception from the availability check does not skip
            // the analytics-state setup, and the reverse.
            try {
                initialiseKarmaAnalyticsCollectionEnabledStateOffline()
            } catch (e: Exception) {
                FirebaseLogger.trackNonFatal(e)
                DebugLogger.e(
                    PLUGIN_TAG,
                    "EvrovioStartManagerImpl - Offline - Karma Analytics Collection Initialization Exception: $e"
                )
            }
        } else {
            DebugLogger.d(
                PLUGIN_TAG,
                "EvrovioStartManagerImpl - Offline - Karma SDK Initialization - skip as not supported by config"
            )
        }
    }

    @Throws(InterruptedException::class)
    override fun initialiseSdkOffline() {
        DebugLogger.i(PLUGIN_TAG, "EvrovioStartManagerImpl -  initialiseSdkOffline START")
        // Only an Error response counts as failure; any other response type is treated as success.
        val fetchSubscription = evrovioCommonRepository.fetchSubscriptions()
        if (fetchSubscription is EvroVioResponse.Error) {
            // Thrown as a plain Exception carrying the error, so callers must catch Exception, not
            // just InterruptedException.
            throw Exception(
                "EvrovioStartManagerImpl - Offline - SDK Initialization error: ${fetchSubscription.error}"
            )
        }
        DebugLogger.i(PLUGIN_TAG, "EvrovioStartManagerImpl - initialiseSdkOffline END")
    }

    @Throws(JSONException::class)
    override fun registerExtraPushNotificationsOffline() {
        evrovioPushNotificationsManager.registerExtraPushNotificationsOffline()
    }

    override fun registerPushNotificationReceiverOffline(context: Context) {
        // The isRegistered guard makes repeated calls harmless, so the receiver is never
        // registered twice.
        if (!pushNotificationsReceiver.isRegistered()) {
            // A null config skips registration silently; a later call retries because the receiver
            // is still unregistered.
            pushReceiverConfigService.getPushReceiverConfig()?.let {
                pushNotificationsReceiver.register(
                    context,
                    it,
                    evrovioPushNotificationsManager
                )
            }
        }
    }

    override fun registerScheduledNotificationReceiverOffline(context: Context) {
        // Same guard as the push receiver, so a second call does nothing once registered.
        if (!evrovioScheduledNotificationsReceiver.isRegistered()) {
            evrovioScheduledNotificationsReceiver.register(
                context,
                evrovioScheduledNotificationsManager
            )
        }
    }

    @Throws(InterruptedException::class)
    override fun restoreLastAppStartFeaturesSettings() {
        DebugLogger.i(
            PLUGIN_TAG,
            "EvrovioStartManagerImpl - restoreLastAppStartFeaturesSettings START"
        )
        // runBlocking holds the calling thread until all three restore jobs end, so calling this
        // from the main thread stalls it for that long.
        runBlocking {
            withContext(Dispatchers.Default) {
                // The three restores are independent and run concurrently as children of
                // withContext. joinAll waits for them, and an uncaught exception in one cancels
                // the others and is rethrown from withContext.
                listOf(
                    launch {
                        // SMART VPN - restore the session settings only when the feature is supported by config
                        if (vpnSettingsService.isSupportedFeatureSettings()) {
                            vpnSettingsService.initSessionSettings()
                        }
                    },
                    launch {
                        // restore push notifications config
                        val storedConfigValue = settingsStoreManager.getPushNotificationsConfig()
                        if (storedConfigValue != null) {
                            var config: PushNotificationsConfig? = null
                            // A parse failure is caught here so corrupt stored JSON does not
                            // cancel the sibling jobs; config stays null and push destinations are
                            // left as they were.
                            try {
                                config = moshi.adapter(
                                    PushNotificationsConfig::class.java
                                ).fromJson(storedConfigValue)
                            } catch (e: Exception) {
                                // failed to parse json for PushNotificationsConfig
                                DebugLogger.e(
                                    PLUGIN_TAG,
                                    "EvrovioStartManagerImpl - PushNotificationsConfig restore - parse error",
                                    e
                                )
                            }
                            // fromJson can also return null, for example when the stored text is
                            // the JSON literal null, so this check covers both that case and a
                            // failed parse.
                            if (config != null) {
                                evrovioPushNotificationsManager.initSupportedPushDestinationsAndPayloadTypes(
                                    config
                                )
                            }
                        }
                    },
                    launch {
                        // restore the user's notifications permission
                        val storedPermission =
                            settingsStoreManager.userNotificationsPermissionPreference
                        // Null means no choice was stored, and then the permission state is not
                        // touched.
                        if (storedPermission != null) {
                            evrovioNotificationsManager.updateNotificationsPermissionByUser(
                                isEnabled = storedPermission,
                                shouldUpdateStoredValue = false
                            )
                        }
                    })
                    .joinAll()
            }
        }.let {
            // Runs only after runBlocking returns, so the END log is written after all three jobs
            // finish, and never if one of them threw.
            DebugLogger.i(PLUGIN_TAG, "EvrovioStartManagerImpl - restoreLastAppStartFeaturesSettings END")
        }
    }
}
