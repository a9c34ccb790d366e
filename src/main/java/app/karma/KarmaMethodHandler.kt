/*
 * Routes analytics method calls, chosen by method name, to a KarmaService and answers each one on
 * its MethodResult. isAvailable sets up the service from the Karma config and the app config, and
 * reports whether that worked. resolveMethodCall reads each call's arguments, falling back to
 * defaults when a value is missing or has the wrong type. It then forwards them to the service,
 * replies and logs. Disposal is answered later through the shared disposeKarmaCallback; every
 * other known method replies before returning.
 */
package app.karma

import android.content.Context
import app.config.service.AppConfigService
import app.config.service.KarmaConfigService
import app.prefs.PreferencesStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import com.lantavia.evrovio.datasource.services.commands.KarmaService
import com.lantavia.evrovio.model.method.commands.KarmaMethods
import com.lantavia.evrovio.model.method.commands.KarmaMethods.DISPOSE_KARMA
import com.lantavia.evrovio.model.method.commands.KarmaMethods.FLUSH_KARMA
import com.lantavia.evrovio.model.method.commands.KarmaMethods.IS_KARMA_REPORTS_ENABLED
import com.lantavia.evrovio.model.method.commands.KarmaMethods.SET_KARMA_ANALYTICS_COLLECTION_ENABLED
import com.lantavia.evrovio.model.method.commands.KarmaMethods.TRACK_EVENT
import com.lantavia.evrovio.model.method.commands.KarmaMethods.TRACK_EVENT_NOW
import com.lantavia.evrovio.model.method.commands.KarmaMethods.TRACK_SETTINGS_CHANGED
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Context is passed into the service during initialisation, and settingsStoreManager keeps the
 * collection flag that the Flutter side chooses.
 */
class KarmaMethodHandler(
    private val karmaService: KarmaService,
    private val karmaConfigService: KarmaConfigService,
    private val appConfigService: AppConfigService,
    private val context: Context,
    private val settingsStoreManager: PreferencesStore
) : SimpleMethodCallHandler {

    /**
     * Returns false without touching the service when no Karma config exists. Otherwise it returns
     * whatever initKarma reports, passing false as its third flag along with the partner id and
     * Android app id from the app config.
     */
    override fun isAvailable(): Boolean {
        val karmaConfig = karmaConfigService.getKarmaConfig()
        val appConfig = appConfigService.getAppConfig()

        DebugLogger.i(PLUGIN_TAG, "initKarma with default karmaConfig $karmaConfig")

        return karmaConfig?.let {
            karmaService.initKarma(context, karmaConfig, false, appConfig.partnerId, appConfig.appIdAndroid)
        } ?: false
    }

    override fun resolveMethodCall(
        call: MethodCall,
        result: MethodResult,
        isMethodInvokedFromFlutter: Boolean
    ): Boolean {
        // Names that match no listed branch fall to else and return false, so the caller can try
        // another handler. Every matched branch returns true, even when its reply comes later.
        when (KarmaMethods.fromString(call.method)) {
            TRACK_EVENT -> {
                // A missing or non-String eventName becomes an empty name instead of failing the
                // call.
                val eventName = call.argument<Any>("eventName") as? String ?: ""
                // The cast does not check the map's type arguments, so any map passes through and
                // anything else becomes a null extra.
                val extra = call.argument<Any>("extra") as? Map<String, Any>?
                val aurOn = call.argument<Any>("sendEvenIfAurOff") as? Boolean ?: false

                karmaService.trackEvent(eventName, extra, aurOn)
                // Success is sent as soon as trackEvent returns, so it only reports that the call
                // did not throw.
                result.success(true)

                DebugLogger.i(
                    PLUGIN_TAG + " " + "trackEvent ",
                    "trackEvent eventName: $eventName, extra: $extra, sendEvenIfAurOff: $aurOn"
                )
                return true
            }

            TRACK_EVENT_NOW -> {
                val eventName = call.argument<Any>("eventName") as? String ?: ""
                val extra = call.argument<Any>("extra") as? Map<String, Any>?
                val aurOn = call.argument<Any>("sendEvenIfAurOff") as? Boolean ?: false

                // Reads its arguments exactly as TRACK_EVENT does; only the service method
                // differs.
                karmaService.trackEventNow(
                    eventName, extra, aurOn
                )
                result.success(true)

                DebugLogger.i(
                    PLUGIN_TAG + " " + "trackEventNow ",
                    "trackEventNow eventName: $eventName, extra: $extra, sendEvenIfAurOff: $aurOn"
                )

                return true
            }

            TRACK_SETTINGS_CHANGED -> {
                // Each string argument falls back to an empty string when absent or of another
                // type, so the service always receives six non-null strings.
                val feature = call.argument<Any>("feature") as? String ?: ""
                val settingName = call.argument<Any>("settingName") as? String ?: ""
                val settingNewValue = call.argument<Any>("settingNewValue") as? String ?: ""
                val reason = call.argument<Any>("reason") as? String ?: ""
                val settingOldValue = call.argument<Any>("settingOldValue") as? String ?: ""
                val source = call.argument<Any>("source") as? String ?: ""
                val sendEvenIfAurOff = call.argument<Any>("sendEvenIfAurOff") as? Boolean ?: false

                karmaService.trackSettingsChanged(
                    feature,
                    settingName,
                    settingNewValue,
                    reason,
                    settingOldValue,
                    source,
                    sendEvenIfAurOff
                )
                result.success(true)

                DebugLogger.i(
                    PLUGIN_TAG + " " + "trackEventNow ",
                    "trackSettingsChanged feature: $feature, " +
                            "settingName: $settingName, " +
                            "settingNewValue: $settingNewValue, " +
                            "reason: $reason, " +
                            "settingOldValue: $settingOldValue, " +
                            "source: $source " +
                            "sendEvenIfAurOff: $sendEvenIfAurOff"
                )

                return true
            }

            IS_KARMA_REPORTS_ENABLED -> {
                val isKarmaAnalyticsEnabled = karmaService.isKarmaReportsEnabled()
                result.success(isKarmaAnalyticsEnabled)

                DebugLogger.i(
                    PLUGIN_TAG + " " + "isKarmaReportsEnabled",
                    "Karma isKarmaReportsEnabled: $isKarmaAnalyticsEnabled"
                )
                return true
            }

            DISPOSE_KARMA -> {
                // The reply waits for the callback. Returning true now marks the call as handled,
                // while the result stays open until disposeKarma calls back.
                karmaService.disposeKarma { success ->
                    disposeKarmaCallback(
                        result, success
                    )
                }
                return true
            }

            FLUSH_KARMA -> {
                // Success is reported unconditionally once flushKarma returns.
                karmaService.flushKarma()
                DebugLogger.i(PLUGIN_TAG + " " + "flushKarma", "Karma flush successful")
                result.success(true)
                return true
            }

            SET_KARMA_ANALYTICS_COLLECTION_ENABLED -> {
                // Only a real Boolean true turns collection on. A missing, null or non-Boolean
                // state becomes false, so the string "true" turns it off.
                val incomingState = (call.argument<Any>("state") as? Boolean == true);

                // The value is stored only for calls that come from Flutter. Calls from elsewhere
                // change the service state but leave the stored value as it was.
                if (isMethodInvokedFromFlutter) {
                    settingsStoreManager.setState(incomingState)
                }

                karmaService.setKarmaAnalyticsCollectionEnabled(incomingState)
                result.success(true)

                DebugLogger.i(
                    PLUGIN_TAG,
                    "setKarmaAnalyticsCollectionEnabled incoming state: $incomingState, isFlutterCall $isMethodInvokedFromFlutter"
                )
                return true
            }

            else -> return false
        }
    }

    companion object {

        /**
         * Turns the service's success flag into the pending reply: true on success, otherwise an
         * error with code "-1" and no details.
         */
        fun disposeKarmaCallback(result: MethodResult, success: Boolean) {
            if (success) {
                result.success(true)
                DebugLogger.i(PLUGIN_TAG + " " + "disposeKarma", "Karma Dispose successful")
            } else {
                result.error("-1", "Karma Dispose failed", null)
                DebugLogger.e(PLUGIN_TAG + " " + "disposeKarma", "Karma Dispose failed")
            }
        }
    }
}
