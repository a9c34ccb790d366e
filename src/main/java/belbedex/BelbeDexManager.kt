/*
 * Connects the chat protection commands to ZenlaVexApi. initZenlaVexSdk starts or binds the
 * scanning service with a feature state read from BelbeDexSettings. enableBelbeDex and
 * disableBelbeDex attach or detach one alert observer and an error callback, and update the
 * stored on/off state. Alerts reach ChatAlertListener, which turns chat message events into
 * ChatAlert objects. It reports non-clean URLs as threats on a background coroutine and dispatches
 * an event through EventDispatcher. The URL calls and getMonitoredApps pass straight through to
 * ZenlaVexApi's stored items.
 */
package belbedex

import alerts.AlertListener
import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.lantavia.zenlavex.sdk.commands.AppCategory
import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.belbedex.sdk.commands.ChatAlert
import com.lantavia.belbedex.sdk.commands.BelbeDexError
import com.lantavia.belbedex.sdk.commands.BelbeDexPermission
import com.lantavia.belbedex.sdk.commands.Source
import com.lantavia.belbedex.sdk.commands.URLAlert
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.zenlavex.alerts.data.LambadaBelbeDexAlert
import com.lantavia.zenlavex.alerts.data.LambadaNotificationAlert
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl
import connect.login.ConnectSessionState
import events.EventDispatcher
import app.consent.Feature
import app.consent.FeatureState
import app.consent.FeatureStateBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger
import org.json.JSONException
import org.json.JSONObject
import app.alert.ZenlaVexApi
import threat.report.Threat
import threat.report.ThreatBuilder
import threat.report.ThreatReporter

internal object BelbeDexManager {

    /**
     * Kept as a single instance so that removeObserver in unregisterListener receives the same
     * object that addObserver was given.
     */
    private val alertListener: AlertListener = ChatAlertListener()

    /**
     * Always reports support, with no device or version check.
     */
    fun isSupported(): EvroVioResponse<Boolean, BelbeDexError> {
        return EvroVioResponse.Success(true)
    }

    /**
     * Returns true only when the start or bind call returned a non-null result. Telemetry metadata
     * is sent either way.
     */
    fun initZenlaVexSdk(context: Context): Boolean {
        Logger.debug("CHAT_PROTECTION", "initZenlaVexSDK")
        var zenlaVexInitialized = false

        // From Android 8 (O) on, the service is started with the shared foreground notification,
        // because background services need one there. Older versions bind instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationInfo = EvroVioProvider.evroVioForegroundNotification
            val notificationBuilder =
                ZenlaVexApi.startServiceWithNotification(
                    context,
                    notificationInfo.getNotification(),
                    notificationInfo.id,
                    buildFeatureState()
                )
            if (notificationBuilder != null) {
                zenlaVexInitialized = true
            }
        } else {
            if (ZenlaVexApi.bindService(context, buildFeatureState()) != null) {
                zenlaVexInitialized = true
            }
        }

        setTelemetryMetadata(context)
        return zenlaVexInitialized
    }

    /**
     * The order matters. The scan service is started first, then the error handler and observer
     * are attached. Last, setScanStatus(true) both pushes ENABLED to ZenlaVexApi and stores the
     * flag. Always returns Success.
     */
    fun enableBelbeDex(): EvroVioResponse<Unit, BelbeDexError> {
        ZenlaVexApi.startScanService(EvroVioProvider.context.applicationContext)
        registerAlerts()
        BelbeDexSettings.setScanStatus(true)

        Logger.debug("CHAT_PROTECTION", "setBelbeDexEnabled true in ZenlaVex SDK")
        return EvroVioResponse.Success(Unit)
    }

    /**
     * Detaches the observer and error handler before pushing DISABLED. When bUpdateUserPref is
     * false, the stored scan status is left as it was, so buildFeatureState on a later
     * initZenlaVexSdk still reads the earlier value.
     */
    fun disableBelbeDex(bUpdateUserPref: Boolean): EvroVioResponse<Unit, BelbeDexError> {
        unregisterAlerts()
        Logger.debug("CHAT_PROTECTION", "setBelbeDexEnabled false in ZenlaVex SDK")
        ZenlaVexApi.registerListener(
            EvroVioProvider.context,
            FeatureStateBuilder().setFeatureState(Feature.CHAT_PROTECTION,  FeatureState.DISABLED)
        )

        if (bUpdateUserPref) {
            BelbeDexSettings.setScanStatus(false)
        }
        return EvroVioResponse.Success(Unit)
    }

    /**
     * An empty string is rejected with EmptyUrl before ZenlaVexApi is called. Any other string,
     * including whitespace only, is added as given.
     */
    fun allowUrl(url: String): EvroVioResponse<Unit, BelbeDexError> {
        if (url.isEmpty()) {
            return EvroVioResponse.Error(
                EvroVioResponseError.Feature(
                    BelbeDexError.EmptyUrl
                )
            )
        }
        ZenlaVexApi.addItem(EvroVioProvider.context, url)

        return EvroVioResponse.Success(Unit)
    }

    /**
     * Uses the same empty check as allowUrl. A non-empty url is passed to ZenlaVexApi.removeItem.
     */
    fun blockUrl(url: String): EvroVioResponse<Unit, BelbeDexError> {
        if (url.isEmpty()) {
            return EvroVioResponse.Error(
                EvroVioResponseError.Feature(
                    BelbeDexError.EmptyUrl
                )
            )
        }
        ZenlaVexApi.removeItem(EvroVioProvider.context, url)

        return EvroVioResponse.Success(Unit)
    }

    /**
     * Forwards the clear request to ZenlaVexApi; nothing is kept locally in this object.
     */
    fun resetZenlaVex() {
        ZenlaVexApi.clearItems(EvroVioProvider.context)
    }

    /**
     * Returns ZenlaVexApi's stored items unchanged as the result list, always as Success.
     */
    fun getMonitoredApps(): EvroVioResponse<List<String>, BelbeDexError> {
        return EvroVioResponse.Success(ZenlaVexApi.getStoredItems(EvroVioProvider.context))
    }

    /**
     * Only accessibility is checked. The list holds ACCESSIBILITY when the accessibility service
     * is off and is empty otherwise, and the result is always a Success.
     */
    fun getMissingPermissions(): EvroVioResponse<List<BelbeDexPermission>, BelbeDexError> {
        val missingPermissions: MutableList<BelbeDexPermission> = mutableListOf()

        if (!BdAccessibilityService.isAccessibilitySettingsOn(EvroVioProvider.context)) {
            missingPermissions.add(BelbeDexPermission.ACCESSIBILITY)
        }

        return EvroVioResponse.Success(missingPermissions)
    }

    /**
     * Routes SDK exceptions to logSdkException. clearErrorHandler later replaces this callback
     * with null.
     */
    private fun registerErrorHandler() {
        ZenlaVexApi.postEvent {
            logSdkException(it)
        }
    }

    /**
     * Null metadata sends nothing. A string that JSONObject cannot parse throws JSONException,
     * which is logged rather than rethrown, so initZenlaVexSdk still returns normally.
     */
    private fun setTelemetryMetadata(context: Context) {
        try {
            val metadata = ConnectSessionState.getSessionMetadata()
            if (metadata != null) {
                ZenlaVexApi.sendReport(context, JSONObject(metadata))
            }
        } catch (e: JSONException) {
            Logger.error("CHAT_PROTECTION", "Error while setting telemetry metadata: ${e.message}")
        }
    }

    private fun clearErrorHandler() {
        ZenlaVexApi.postEvent(null)
    }

    /**
     * Called from enableBelbeDex; unregisterAlerts undoes both steps in
     * disableBelbeDex.
     */
    private fun registerAlerts() {
        Logger.debug("CHAT_PROTECTION", "registerAlerts")
        registerErrorHandler()
        registerListener()
    }

    private fun unregisterAlerts() {
        Logger.debug("CHAT_PROTECTION", "unregisterAlerts")
        clearErrorHandler()
        unregisterListener()
    }

    private fun unregisterListener() {
        ZenlaVexApi.removeObserver(alertListener)
    }

    private fun registerListener() {
        ZenlaVexApi.addObserver(alertListener)
    }

    /**
     * Reads BelbeDexSettings.isBelbeDexOn, which can run its one-time settings
     * migration as a side effect. The result is wrapped as ENABLED or DISABLED for
     * CHAT_PROTECTION.
     */
    private fun buildFeatureState(): FeatureStateBuilder {
        val featureState: FeatureState = if (BelbeDexSettings.isBelbeDexOn()) {
            FeatureState.ENABLED
        } else {
            FeatureState.DISABLED
        }

        return FeatureStateBuilder().setFeatureState(
            feature = Feature.CHAT_PROTECTION,
            featureState = featureState
        )
    }

    private fun buildChatAlert(chatAlert: LambadaBelbeDexAlert): ChatAlert {
        // Any other event type maps to Source.NONE, although the listener only calls this for the
        // three chat message types.
        val source: Source = when (chatAlert.eventType) {
            "CHAT_MSG_UNKNOWN" -> Source.SOCIAL_MEDIA_UI_UNKNOWN
            "CHAT_MSG_RECEIVED" -> Source.SOCIAL_MEDIA_UI_RECEIVED
            "CHAT_MSG_SENT" -> Source.SOCIAL_MEDIA_UI_SENT
            else -> Source.NONE
        }

        // isClean == true turns a null flag into false, so an alert with no verdict counts as not
        // clean and goes through reportMalware's URL loop.
        return ChatAlert(
            isClean = chatAlert.isClean == true,
            appCategory = parseAppCategory(chatAlert.category),
            urls = convertUrls(chatAlert.urls),
            source = source,
            packageName = chatAlert.packageName.orEmpty(),
            emitTime = chatAlert.timestamp,
        )
    }

    /**
     * Tries each ThreatType in enum order and returns the first list entry that matches. Otherwise
     * it returns the first entry, or an empty string for null or empty input. Example:
     * ["suspicious", "phishing", "malware"] gives "malware", because MALWARE is checked before
     * PHISHING. ["suspicious"] gives "suspicious".
     */
    private fun resolveThreatType(threats: List<String>?): String {
        for (threat in ThreatType.entries) {
            threats?.firstOrNull { s -> s == threat.type }?.let {
                return it
            }
        }

        return threats?.firstOrNull() ?: ""
    }

    /**
     * Builds one URLAlert per entry, in the set's iteration order. A missing scanResponse gives
     * null threat and short-link lists and isNewShortLink false.
     */
    private fun convertUrls(urls: Set<LambadaUrl>): List<URLAlert> {
        val alertUrls: ArrayList<URLAlert> = ArrayList()

        for (url in urls) {
            alertUrls.add(
                URLAlert(
                    url.url,
                    url.isClean,
                    url.scanResponse?.threats?.toList(),
                    url.scanResponse?.isNewShortLink ?: false,
                    url.scanResponse?.shortLinkTypes?.toList()
                )
            )
        }

        return alertUrls
    }

    private fun reportMalware(chatAlert: ChatAlert) {
        // Alerts marked clean are never reported.
        if (chatAlert.isClean) return

        val threat = ArrayList<Threat>()

        // Each URL not marked clean becomes one Threat, built from its URL and the type chosen by
        // resolveThreatType.
        chatAlert.urls.forEach { urlAlert ->
            if (!urlAlert.isClean) {
                threat.add(
                    ThreatBuilder(
                        "chat",
                        urlAlert.url,
                        resolveThreatType(urlAlert.statusMessage),
                        "scam"
                    )
                        .setThreatSubtype("chat")
                        .threat
                )
            }
        }

        // Reporting runs on a new coroutine, so the listener goes on to dispatch the chat event
        // without waiting. The outcome is only logged.
        CoroutineScope(Dispatchers.Main).launch {
            val result = ThreatReporter.reportThreats(threat)

            when (result) {
                is EvroVioResponse.Success -> {
                    Logger.debug(
                        "CHAT_PROTECTION",
                        "onBelbeDexAlert -> reportMalware with success: ${result.response}"
                    )
                }

                is EvroVioResponse.Error -> {
                    Logger.error(
                        "CHAT_PROTECTION",
                        "onBelbeDexAlert -> reportMalware with error: ${result.error}"
                    )
                }
            }
        }
    }

    /**
     * Prints and logs the exception, then forwards it to the crash reporter. That last step is
     * skipped when either config or crashReporter is null.
     */
    private fun logSdkException(e: Exception) {
        e.printStackTrace()
        Logger.error("CHAT_PROTECTION", "Chat Protection Exception from zenlavexSDK: ${e.message}")
        EvroVioProvider.config?.crashReporter?.report(e)
    }

    /**
     * Receives alerts from ZenlaVexApi while registered; only chat protection alerts are acted
     * on.
     */
    private class ChatAlertListener : AlertListener {
        override fun onBelbeDexAlert(chatAlert: LambadaBelbeDexAlert) {
            Logger.debug("CHAT_PROTECTION", "onBelbeDexAlert -> data: $chatAlert")

            when (chatAlert.eventType) {
                "CHAT_MSG_UNKNOWN",
                "CHAT_MSG_RECEIVED",
                "CHAT_MSG_SENT" -> {
                    // The alert is built once and shared by the threat report and the dispatched
                    // event.
                    val chatAlertData = buildChatAlert(chatAlert)
                    reportMalware(chatAlertData)

                    EventDispatcher.dispatchEvent(
                        CHAT_PROTECTION.EVT_CHAT_ALERT(chatAlertData)
                    )
                }
                "CHAT_APP_FG" -> {
                    // A chat app coming to the foreground produces EVT_SOCIAL_APP_PROTECTED from
                    // the alert's packageName and category fields. Any other event type is
                    // ignored.
                    EventDispatcher.dispatchEvent(
                        CHAT_PROTECTION.EVT_SOCIAL_APP_PROTECTED(
                            configuredPackage = chatAlert.packageName,
                            installedPackage = chatAlert.category,
                        )
                    )
                }
            }
        }

        // Not supported
        override fun onNotificationAlert(emailAlert: LambadaNotificationAlert) = Unit
        // Not supported
        override fun onSmsAlert(messageAlert: LambadaSMSAlert) = Unit
    }

    /**
     * Matches the exact strings, case-sensitive; null or any other value gives OTHER.
     */
    private fun parseAppCategory(category: String?): AppCategory {
        return when (category) {
            "SMS App" -> AppCategory.SMS_APP
            "Mail Client" -> AppCategory.MAIL_CLIENT
            "Messaging" -> AppCategory.MESSAGING
            "Social Media" -> AppCategory.SOCIAL_MEDIA
            "Browser" -> AppCategory.BROWSER
            else -> AppCategory.OTHER
        }
    }
}
