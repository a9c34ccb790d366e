/*
 * Sets up the SDK and forwards account, login, subscription and push calls to the matching Api
 * objects. `initialize` runs in a fixed order: it stores the config, validates the identifiers,
 * brings up the HTTP, login, subscription and push stacks, and records the identifiers in
 * `EvroVioProvider`. `updateClientId` and `applyPartnerPushWebhook` later read those stored values
 * back. Raw push data reaches `handlePushData`, which sends exactly one `EVT_PUSH_RECEIVED` event
 * per payload. The webhook path runs on a background scope and reports back on the main thread.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import android.content.Context
import app.belrero.SharedCloudComm
import com.bd.android.shared.NotInitializedException
import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.logging.ErrorLogging
import com.bd.android.shared.logging.ExtraInfoLogger
import com.bd.android.shared.logging.FileLogging
import com.lantavia.evrovio.sdk.core.AuthenticationMode
import com.lantavia.evrovio.sdk.core.DEFAULT_AUTHENTICATION_MODE
import com.lantavia.evrovio.sdk.core.EvroVioConfig
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ServerError
import com.lantavia.evrovio.sdk.core.forceJwt
import com.lantavia.evrovio.sdk.core.skipJwt
import com.lantavia.evrovio.sdk.internals.InternalEventsEvroVio
import com.lantavia.karma.Karma
import commands.CommandsManager
import config.isValidServerEnvironment
import connect.login.ConnectLoginManager
import connect.login.ConnectSessionState
import events.EventDispatcher
import evrovio.config.isStagingOrBeta
import net.jalvovia.initSdk
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import messages.BaseMessage
import notifications.NotificationRegistrar
import org.json.JSONObject
import push.PushDataChannel
import push.PushManager
import app.settings.AppSettings
import app.settings.Environment
import app.settings.ServerEnvironment
import app.events.EventsManager

/**
 * Cloud-facing surface of the SDK: account, auth, subscription and push
 * calls that go through Nimbus. Shared state lives in [EvroVioProvider].
 */
open class EvroVioCloudExtension :
    CloudAccountInterface,
    CloudAuthInterface,
    CloudSubscriptionInterface,
    CloudPushInterface {

    /**
     * Applies the partner push webhook to the push stack and re-registers push;
     * [onComplete] runs on the main thread.
     */
    fun setPartnerPushWebhook(dispatchMeta: String, onComplete: (EvroVioResponse<*, *>) -> Unit) {
        // A blank value, including whitespace only, is rejected before any coroutine starts, so in
        // this case `onComplete` runs on the caller's thread and not on the main thread.
        if (dispatchMeta.isBlank()) {
            onComplete(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.InvalidURL))
            return
        }
        webhookScope.launch {
            // Re-registration failures are logged inside `applyPartnerPushWebhook` and never reach
            // this catch. Only failures from getting, initializing or applying the push manager
            // become this generic server error.
            val result: EvroVioResponse<Any, EvroVioError> = try {
                applyPartnerPushWebhook(dispatchMeta)
                EvroVioResponse.Success(Unit)
            } catch (t: Throwable) {
                Logger.log("setPartnerPushWebhook: failed to apply webhook: ${t.message}")
                EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
            }
            // The work runs on `Dispatchers.Default`, so this switch is what puts the callback on
            // the main thread for both success and error.
            withContext(Dispatchers.Main) { onComplete(result) }
        }
    }

    override fun getAccountInfo(callback: (EvroVioResponse<*, *>) -> Unit) {
        // Pure delegation with no checks here; the same holds for the other interface overrides
        // below.
        AccountApi.getAccountInfo(callback)
    }

    override fun getGroups(callback: (EvroVioResponse<*, *>) -> Unit, useCache: Boolean, includeContextSubscription: Boolean) {
        AccountApi.getGroups(callback, useCache, includeContextSubscription)
    }

    override fun switchContext(
        contextId: String,
        callback: (EvroVioResponse<*, *>) -> Unit
    ) {
        AccountApi.switchContext(
            contextId,
            callback
        )
    }

    override fun isLoggedIn(): Boolean = LoginApi.isLoggedIn()

    override fun login(token: String, loginResponse: (EvroVioResponse<*, *>) -> Unit) {
        LoginApi.login(token, loginResponse)
    }

    override fun logout(force: Boolean, logoutResponse: (EvroVioResponse<*, *>) -> Unit) {
        LoginApi.logout(force) { response ->
            logoutResponse(response)
            // The caller's callback has already run at this point, so code inside it still sees
            // the old feature flags. A forced logout clears them even when the response is an
            // error.
            if (response.isSuccess || force) {
                // Clear feature flags when the logout succeeded or was forced.
                FeaturesManager.clearFeatures()
            }
        }
    }

    override fun ssoLogin(
        code: String,
        providerId: String,
        pkceVerifier: String?,
        bdCodeChallenge: String?,
        partnerRedirectUrl: String?,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        LoginApi.ssoLogin(code, providerId, pkceVerifier, bdCodeChallenge, partnerRedirectUrl, loginResponse)
    }

    override fun tokenLogin(
        token: String,
        pkceVerifier: String?,
        redirectUrl: String?,
        loginType: LoginType,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        LoginApi.tokenLogin(token, pkceVerifier, redirectUrl, loginType, loginResponse)
    }

    override fun getSubscriptionInfo(subscriptionResponse: (EvroVioResponse<*, *>) -> Unit) {
        SubscriptionApi.getSubscriptionInfo(subscriptionResponse)
    }

    /**
     * Whatever `PushApi.handlePush` returns is returned unchanged.
     */
    override fun handlePush(payload: JSONObject) = PushApi.handlePush(payload)

    /**
     * Returns `Success` only when every identifier passes validation. Because the config is stored
     * first, a rejected call still replaces `EvroVioProvider.config`, and a later call with a null
     * config keeps the earlier one.
     */
    internal fun initialize(
        context: Context,
        appId: String,
        partnerId: String,
        senderId: String?,
        nimbusClientId: String,
        config: EvroVioConfig? = null
    ): EvroVioResponse<Any, EvroVioError> {
        // config is set independent of the validations below
        if (config != null) {
            EvroVioProvider.setConfig(config)
        }

        // -------------------------------------
        // configuration validations section
        // -------------------------------------
        if (appId.isEmpty()) {
            // The checks run in order and the first failure decides the error. For example, an
            // empty `appId` together with an empty `partnerId` yields the `AppId` error.
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
        } else if (partnerId.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId)
        } else if (senderId != null && senderId.isEmpty()) {
            // A null `senderId` is allowed and only an empty string is rejected. Later, null is
            // passed on as "" to the login manager and subscription service, but as null to
            // `PushManager`.
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.SenderId)
        } else if (nimbusClientId.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.NimbusClientId)
        } else if (!isValidServerEnvironment(config)){
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.InvalidURL)
        }

        // Set up logging, staging mode taken from the stored config
        Logger.setup(context, EvroVioProvider.config?.isStaging ?: false)

        // The partner and app ids are joined with a dot, so partnerId "p" and appId "a" give
        // "p.a". This combined form is what the login manager, `EvroVioProvider` and `Karma`
        // receive.
        val appIdFull = "${partnerId}.${appId}"

        // A null config falls back to the default mode, and so does a config with no mode.
        val authMode: AuthenticationMode = config?.authenticationMode ?: DEFAULT_AUTHENTICATION_MODE

        Logger.log("Authentication mode: $authMode")
        // `initConnectManagers` reads `EvroVioProvider.config` instead of the `config` parameter, so
        // it depends on the `setConfig` call at the top having run first.
        initConnectManagers(context, nimbusClientId, appIdFull, partnerId, senderId, authMode)

        // The stored `appId` is the combined "partner.app" form. `updateClientId` reads it back
        // and passes it to `setData` again unchanged.
        EvroVioProvider.setData(context, partnerId, appIdFull, senderId, nimbusClientId)

        Karma.initDefault(context, appIdFull, config.isStagingOrBeta())

        // Start collecting raw push data for EvroVio SDK consumption
        PushDataChannel.startCollecting(::handlePushData)

        // This runs after `ConnectLoginManager.initialize` above, so `getInstance` finds an
        // initialized manager. Registration is refreshed only when an app update coincides with an
        // active session.
        if (EvroVioSettings.appUpdated() && ConnectSessionState.isActive()) {
            ConnectLoginManager.getInstance().refreshRegistration()
        }

        // Logging callbacks are registered last, after all stacks are up.
        initLogging(context)

        return EvroVioResponse.Success(Unit)
    }

    /**
     * Updates the Nimbus client ID used by the HTTP stack and stores it in [EvroVioProvider].
     */
    override fun updateClientId(nimbusClientId: String): EvroVioResponse<Any, EvroVioError> {
        // `isBlank` is stricter than the `isEmpty` check in `initialize`, so a whitespace-only id
        // is accepted there but rejected here.
        if (nimbusClientId.isBlank()) {
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.NimbusClientId)
        }

        // A null `appId` or `partnerId` means `initialize` never reached `setData`. The method
        // then returns an error before either HTTP stack is touched.
        val appId = EvroVioProvider.appId
            ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
        val partnerId = EvroVioProvider.partnerId
            ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId)
        val senderId = EvroVioProvider.senderId

        // Update the HTTP stack with the new client ID
        BdCloudComm.setNimbusClientId(nimbusClientId)
        // Both HTTP stacks receive the same id, so requests from either use the new value.
        SharedCloudComm.setClientId(nimbusClientId)

        // Store in EvroVioProvider
        EvroVioProvider.setData(EvroVioProvider.context, partnerId, appId, senderId, nimbusClientId)

        return EvroVioResponse.Success(Unit)
    }

    open fun isLoggingEnabled() = FileLogging.isEnabled()

    /**
     * Device info is logged before file logging starts.
     */
    open fun startLogging(durationMinutes: Int) {
        Logger.logDeviceInfo()
        FileLogging.start(durationMinutes)
    }

    open fun stopLogging() {
        FileLogging.stop()

        // This removes the callbacks set in `initFileLogging`. Afterwards new log files no longer
        // log device info and `EVT_LOGS_SENT` is no longer dispatched, and only `initialize`
        // registers them again.
        FileLogging.clearOnNewLogFileCreatedCallback()

        FileLogging.clearOnLogsSentCallback()
    }

    /**
     * Registered as the `PushDataChannel` collector during `initialize`. The parsers are tried in
     * order and only the first match is dispatched, so a payload that two parsers accept is seen
     * as a command before a status event.
     */
    private fun handlePushData(pushPayload: JSONObject) {
        Logger.log("Received push data in EPaaSSDK: $pushPayload ")

        // Try command, status and app pushes in turn; fall back to a raw message.
        // Check command push first
        val commandRequest = CommandsManager.parseJson(pushPayload)
        if (commandRequest != null) {
            EventDispatcher.dispatchEvent(InternalEventsEvroVio.EVT_PUSH_RECEIVED(commandRequest))
            return
        }

        // Then check status push
        val statusEvent = EventsManager.parseJson(pushPayload)
        if (statusEvent != null) {
            EventDispatcher.dispatchEvent(InternalEventsEvroVio.EVT_PUSH_RECEIVED(statusEvent))
            return
        }

        val appEvent = NotificationRegistrar.parseJson(pushPayload)
        if (appEvent != null) {
            EventDispatcher.dispatchEvent(InternalEventsEvroVio.EVT_PUSH_RECEIVED(appEvent))
            return
        }

        // wrap unknown JSON into a generic message for listeners
        val fallback = BaseMessage()
        // The fallback carries the whole payload as a JSON string, so listeners still receive
        // pushes that no parser recognised.
        fallback.setData(pushPayload.toString())
        EventDispatcher.dispatchEvent(InternalEventsEvroVio.EVT_PUSH_RECEIVED(fallback))
    }

    /**
     * Initialize the CloudComm, endpoints and PushManager
     */
    private fun initConnectManagers(
        context: Context,
        nimbusClientId: String,
        appIdFull: String,
        partnerId: String,
        senderId: String?,
        authenticationMode: AuthenticationMode
    ) {
        // `HttpSupport` is initialized first, because everything below relies on the HTTP stack.
        initSdk(context, nimbusClientId)

        val config = EvroVioProvider.config

        // With no stored config, debug mode and server environment are left as they are.
        if (config != null) {
            AppSettings.isDebugMode = config.isStaging
            AppSettings.serverEnvironment = sanitizeServerEnvironment(config.serverEnvironment)
        }

        BdCloudComm.initialize(context, nimbusClientId)

        // A null `senderId` becomes "", since this call takes a non-null value.
        ConnectLoginManager.initialize(
            context,
            appIdFull,
            partnerId,
            senderId ?: "",
            authenticationMode.forceJwt,
            authenticationMode.skipJwt
        )

        // Initialize SubscriptionService once the HTTP stack is ready.
        com.bd.android.connect.subscriptions.SubscriptionService.initialize(context, senderId ?: "")

        // `init` must precede `getInstance`, which otherwise throws `NotInitializedException`, as
        // handled in `applyPartnerPushWebhook`.
        PushManager.init(context)
        PushManager.getInstance().setSenderId(senderId)
        PushManager.getInstance().start(context)
    }

    private fun initLogging(context: Context) {
        Logger.log("Init logging and setting device and modules info")
        Logger.logDeviceInfo()
        val deviceAndModulesInfo = ExtraInfoLogger(
            StringBuilder("Device: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT})"),
            StringBuilder("Modules: ${FeaturesManager.getAllFeatures()}"),
            EvroVioProvider.partnerId, EvroVioProvider.shortAppId, "android", com.bd.android.shared.BDUtils.getRunningAppVersionName(context),
            com.bd.android.shared.BDUtils.getDeviceIDmd5(context, true), EvroVioProvider.deviceId
        )
        FileLogging.setDeviceAndModulesInfo(deviceAndModulesInfo)
        ErrorLogging.setDeviceAndModulesInfo(deviceAndModulesInfo)
        // File logging is set up before error logging, and each registers its callbacks before its
        // own `init`.
        initFileLogging(context)
        initErrorLogging(context)
    }

    private fun initErrorLogging(context: Context) {
        Logger.log("Init error logging")
        // Each new error log file starts with a device info entry.
        ErrorLogging.setOnNewLogFileCreatedCallback {
            Logger.logDeviceInfo()
        }
        ErrorLogging.init(context)
    }

    private fun initFileLogging(context: Context) {
        Logger.log("Init file logging")
        FileLogging.setOnNewLogFileCreatedCallback {
            Logger.logDeviceInfo()
        }
        FileLogging.setOnLogsSentCallback {
            EventDispatcher.dispatchEvent(InternalEventsEvroVio.EVT_LOGS_SENT())
        }
        FileLogging.init(context)
    }

    /**
     * Fills in a default URL only when the URL is empty and the environment is `PRODUCTION` or
     * `BETA`. For example, (`BETA`, "") becomes `BETA` with its default address. An empty URL for
     * any other environment stays empty, and null becomes the `PRODUCTION` default. A new object
     * is always returned.
     */
    private fun sanitizeServerEnvironment(serverEnvironment: ServerEnvironment?): ServerEnvironment {
        if (serverEnvironment != null) {
            if (serverEnvironment.url.isEmpty() && serverEnvironment.environment == Environment.PRODUCTION) {
                return ServerEnvironment(
                    Environment.PRODUCTION,
                    "https://nimbus.lantavia.net"
                )
            }

            if (serverEnvironment.url.isEmpty() && serverEnvironment.environment == Environment.BETA) {
                return ServerEnvironment(
                    Environment.BETA,
                    "https://beta.nimbus.lantavia.net"
                )
            }

            return ServerEnvironment(
                serverEnvironment.environment,
                serverEnvironment.url
            )
        }

        return ServerEnvironment(
            Environment.PRODUCTION,
            "https://nimbus.lantavia.net"
        )
    }

    /**
     * Scope used to launch [setPartnerPushWebhook] coroutines, built around a
     * [SupervisorJob]; uncaught errors are only logged.
     */
    private val webhookScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            CoroutineExceptionHandler { _, throwable ->
                Logger.log("setPartnerPushWebhook: uncaught error applying webhook: ${throwable.message}")
            }
    )

    /**
     * If push has not been initialized yet, it is initialized here from `EvroVioProvider.context`.
     * The two re-registrations are tried independently, so a failure in the first does not skip
     * the second. Their failures are only logged, never thrown.
     */
    internal fun applyPartnerPushWebhook(webhook: String) {
        val appContext = EvroVioProvider.context
        val pushManager = try {
            PushManager.getInstance()
        } catch (e: NotInitializedException) {
            PushManager.init(appContext)
            PushManager.getInstance()
        }
        pushManager.setWebhook(webhook)
        pushManager.apply()
        try {
            ConnectLoginManager.getInstance().postConnectMgmt()
        } catch (t: Throwable) {
            Logger.log("setPartnerPushWebhook: mgmt push re-register failed: ${t.message}")
        }
        try {
            com.bd.android.connect.subscriptions.SubscriptionService.getInstance().reRegisterPush()
        } catch (t: Throwable) {
            Logger.log("setPartnerPushWebhook: subscription push re-register failed: ${t.message}")
        }
    }

}
