/*
 * Connects a Flutter method channel and the SDK's common service, and also receives SDK events.
 * fetchSubscriptions must run first: it initializes the service with app config and notification
 * objects, and only on success does it register handleEvent for SDK events. resolveMethodCall then
 * maps each incoming call to a service, store or manager call and answers the
 * MethodChannel.Result, often from an asynchronous callback. Events are filtered by
 * isEventHandled, wrapped in an EventContainerModel and passed to dataFlowManager. Device id and
 * credentials are cached in encrypted preferences, and a waiting autofill result is finished in
 * onActivityResult.
 */
package app.karma

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.autofill.AutofillManager
import app.config.service.AppConfigService
import app.config.service.CredentialsTokenMapper
import app.config.service.SensitiveAppConfigService
import app.dataflow.DataFlowManager
import app.dependencies.SdkDependenciesRepository
import keepalive.KeepAliveService
import app.prefs.PreferencesStore
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AccountPrivacyEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntiTheftEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntimalwareEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AppAnomalyEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AppLockEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.BelbeDexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.DigitalIdentityProtectionEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.ParentalEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.ZenlaVexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.VpnEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.FentaRelEventHandler
import com.lantavia.evrovio.datasource.services.commands.EvrovioCommonService
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioPushNotificationsManager
import com.lantavia.evrovio.model.CredentialsToken
import com.lantavia.evrovio.model.OPEventSubscriptionChanged
import com.lantavia.evrovio.model.dependencies.SdkDependencyType
import com.lantavia.evrovio.model.error.EvrovioCommonErrorType
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.method.commands.EvrovioCommonMethods
import com.lantavia.evrovio.model.push.PushNotificationsConfig
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.sdk.cloudcomm.ACCOUNT
import com.lantavia.evrovio.sdk.cloudcomm.AccountInfo
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionInfo
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.internals.Credentials
import com.lantavia.evrovio.util.AdvancedProtectionStateManager
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SubscriptionUtils
import com.lantavia.evrovio.util.notifications.PermanentNotificationDriver
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements EvrovioBridge by delegating to injected collaborators. The only mutable state is the
 * two pending results below; everything else is read through the injected services on each call.
 */
internal class EvrovioPlugin2(
    private val service: EvrovioCommonService,
    private val sensitiveAppConfigService: SensitiveAppConfigService,
    private val appConfigService: AppConfigService,
    private val subscriptionsService: SubscriptionsService,
    private val keepAliveService: KeepAliveService,
    private val context: Context,
    private val moshi: Moshi,
    private val dataFlowManager: DataFlowManager,
    private val notificationsManager: EvrovioNotificationsManager,
    private val pushNotificationsManager: EvrovioPushNotificationsManager,
    private val settingsStoreManager: PreferencesStore,
    private val sdksDependenciesRepository: SdkDependenciesRepository,
    private val accountPrivacyHandler: AccountPrivacyEventHandler,
    private val fentaRelHandler: FentaRelEventHandler,
    private val antimalwareHandler: AntimalwareEventHandler,
    private val appAnomalyHandler: AppAnomalyEventHandler,
    private val antiTheftHandler: AntiTheftEventHandler,
    private val appLockHandler: AppLockEventHandler,
    private val zenlaVexHandler: ZenlaVexEventHandler,
    private val vpnHandler: VpnEventHandler,
    private val belbeDexHandler: BelbeDexEventHandler,
    private val parentalHandler: ParentalEventHandler,
    private val digitalIdentityHandler: DigitalIdentityProtectionEventHandler,
    private val encryptedPrefs: EncryptedSharedPreferencesHelper,
    private val permanentNotificationDriver: PermanentNotificationDriver,
    private val credentialsParser: CredentialsTokenMapper,
    private val advancedProtectionStateManager: AdvancedProtectionStateManager
) : EvrovioBridge {
    // Holds the one channel result waiting for the autofill settings screen to return.
    // requestAutofillService sets it and onActivityResult answers and clears it; a newer request
    // replaces the stored result.
    private var pendingAutofillResult: MethodChannel.Result? = null
    // Answered and cleared by onActivityResult when the settings request code comes back.
    private var pendingActivityResult: MethodChannel.Result? = null

    // Initializes the common service and returns its response unchanged, so the caller sees init
    // errors directly. On success it also subscribes handleEvent to SDK events.
    override fun fetchSubscriptions(): EvroVioResponse<Any, EvroVioError> {
        // The foreground notification is built only when a permanent notification is required.
        // Otherwise both settings and notification stay null and null is passed to init.
        val permanentNotificationRequired = permanentNotificationDriver.resolveIsPermanentNotificationRequired()
        val settings: NotificationSettings? = if (permanentNotificationRequired) {
            notificationsManager.getPermanentServiceNotificationSettingsAndPrepareChannel(true)
        } else {
            null
        }
        val notification = when (permanentNotificationRequired) {
            true -> settings?.let { notificationsManager.getEvrovioForegroundNotificationForSettings(it) }
            else -> null
        }
        // Built on every call, whether or not the permanent notification is required. It is a pair
        // of the built notification and its settings id, or null when no settings come back for
        // this request.
        val innerOutpost = createPermanentNotification()
        val appConfig = appConfigService.getAppConfig()
        // The sensitive config may be null; firebaseId and clientId then fall back to empty
        // strings in the init call below.
        val sensitiveAppConfig = sensitiveAppConfigService.getSensitiveAppConfig()

        // Arguments are positional, so their order must match the service's init signature.
        // PERM_NOTIF_ID and PERM_NOTIF_CHAN are both 5.
        val initResult = service.init(
            context,
            appConfig.partnerId,
            appConfig.appIdAndroid,
            sensitiveAppConfig?.firebaseId ?: "",
            sensitiveAppConfig?.clientId ?: "",
            appConfig.productIdWhitelistAndroid,
            PERM_NOTIF_ID,
            PERM_NOTIF_CHAN,
            appConfig.typeLogin,
            appConfig.fentaRelTunnelMode.firewall,
            notification,
            innerOutpost,
            notificationsManager.createRevokedVpnNotificationFromApp()
        )

        when(initResult) {
            is EvroVioResponse.Success -> {
                // Events are subscribed only after a successful init. On error no handler is
                // registered here, so handleEvent receives nothing from this init attempt.
                service.registerToEvents {
                    handleEvent(it)
                }
                DebugLogger.i("$PLUGIN_TAG initialize", "Initialization successful")
            }
            is EvroVioResponse.Error -> {
                DebugLogger.e("$PLUGIN_TAG initialize", initResult.error.message)
            }
        }
        
        return initResult
    }

    // Forwards to the subscriptions service. The refresh flag and callback are passed through
    // untouched.
    override fun listParsedSubscriptions(
        refresh: Boolean, cb: (List<Subscription>) -> Unit
    ) = subscriptionsService.listParsedSubscriptions(refresh, cb)

    // Returns true only for this class's two request codes, so the host can pass other codes on.
    // The Dart side gets true only when the activity returned RESULT_OK; for example, code 5400
    // with RESULT_CANCELED answers false. Each pending result is cleared after answering because a
    // MethodChannel.Result may be replied to only once.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?): Boolean {
        when (requestCode) {
            REQUEST_AUTOFILL_SERVICE_ACTIVITY_RESULT_CODE -> {
                pendingAutofillResult?.success(resultCode == Activity.RESULT_OK)
                pendingAutofillResult = null
                return true
            }
            REQUEST_SETTINGS_SERVICE_ACTIVITY_RESULT_CODE -> { 
                pendingActivityResult?.success(resultCode == Activity.RESULT_OK)
                pendingActivityResult = null
                return true
            }
            else -> return false
        }
    }

    // Answers with the service's device id and then caches it. Any exception, including one from
    // getDeviceId, answers an empty string instead of an error. The cache write comes after the
    // reply and handles its own failures.
    override fun processPendingCalls(result: MethodChannel.Result) {
        try {
            val deviceId = service.deviceId
            result.success(deviceId)
            cacheDeviceId(deviceId)
        } catch (ex: Exception) {
            result.success("")
        }
    }

    // Fetches credentials asynchronously and answers with a JSON CredentialsToken. A UserToken or
    // AccessToken response becomes a token tagged with that key name; any other credential type
    // answers null and leaves the cache alone. NotLoggedIn answers null and clears the cached
    // credentials. Other errors are sent as channel errors. An exception thrown while starting the
    // request answers error "0".
    override fun cancelPendingCalls(result: MethodChannel.Result) {
        try {
            service.getCredentials { credentialsResponse ->
                when (credentialsResponse) {
                    is EvroVioResponse.Success -> {
                        var userToken: String? = null
                        var userTokenKey: String? = null

                        // Try Credentials.UserToken case
                        if (credentialsResponse.response is Credentials.UserToken) {
                            userToken = (credentialsResponse.response as Credentials.UserToken).token
                            userTokenKey = "UserToken"
                        }
                        // Try Credentials.AccessToken case
                        else if (credentialsResponse.response is Credentials.AccessToken) {
                            userToken = (credentialsResponse.response as Credentials.AccessToken).token
                            userTokenKey = "AccessToken"
                        }
                        
                        // Both values are set together in the branches above, so they are either
                        // both present or both null.
                        if (userToken != null && userTokenKey != null) {
                            val cred = CredentialsToken(userTokenKey, userToken)
                            val credJson = credentialsParser.toJson(cred)
                            result.success(credJson)
                            // Passes the JSON string already sent to Dart, so the cache holds
                            // exactly what the caller received.
                            refreshCachedUserToken(credentialsKey = credJson)
                        } else {
                            result.success(null)
                        }
                    }
                    is EvroVioResponse.Error -> {
                        if (credentialsResponse.error is EvroVioResponseError.NotLoggedIn) {
                            result.success(null)
                            // All defaults are null and refresh is false, so cacheCredentials ends
                            // up removing CREDENTIALS_KEY.
                            refreshCachedUserToken()
                        } else {
                            result.error(
                                credentialsResponse.error.getCode(null), credentialsResponse.error.message, null
                            )
                            DebugLogger.e("$PLUGIN_TAG getCredentials", credentialsResponse.error.message)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            result.error("0", "Failed to resolve user token", null)
            DebugLogger.e("$PLUGIN_TAG getCredentials", "features ERROR: $ex")
        }
    }

    // Maps call.method to an EvrovioCommonMethods value and runs the matching branch. The return
    // value only says whether the method was recognized, not whether it succeeded. Many branches
    // reply later from service callbacks or a coroutine, after this method has returned.
    override fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        bypassPushNotificationTypeCheck: Boolean,
        coroutineScope: CoroutineScope
    ): Boolean {
        val methodType = EvrovioCommonMethods.fromString(call.method)
        var isHandled = true
        when (methodType) {
            EvrovioCommonMethods.LIST_SUBSCRIPTIONS -> {
                // The first element of the pair carries the payload and the second the error. On
                // success the reply is sent first, then syncSubscriptions runs.
                subscriptionsService.listSubscriptions { pair ->
                    if(pair.first != null) {
                        result.success(pair.first)
                        DebugLogger.i("$PLUGIN_TAG listSubscriptions", pair.first ?: "")
                        syncSubscriptions()
                    } else if(pair.second != null) {
                        result.error(
                            EvrovioCommonErrorType.UNKNOWN_ERROR.code, pair.second?.message ?: "", null
                        )
                        DebugLogger.e("$PLUGIN_TAG listSubscriptions", pair.second?.message ?: "")
                    }
                }
            }
            EvrovioCommonMethods.GET_ACCOUNT_INFO -> {
                service.getAccountInfo { result_ ->
                    when (result_) {
                        is EvroVioResponse.Success -> {
                            // AccountInfo is serialized to a JSON string with Moshi, so Dart
                            // receives text, not a map.
                            val accountInfoMoshiAdapter = moshi.adapter(AccountInfo::class.java)
                            result.success(accountInfoMoshiAdapter.toJson(result_.response))
                            DebugLogger.i("$PLUGIN_TAG getAccountInfo", "${result_.response}")
                        }

                        is EvroVioResponse.Error -> {
                            result.error(result_.error.getCode(null), result_.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getAccountInfo", result_.error.message)
                        }
                    }
                }
            }
            // Shares its credential lookup, caching and reply logic with cancelPendingCalls.
            EvrovioCommonMethods.GET_CREDENTIALS -> cancelPendingCalls(result)

            EvrovioCommonMethods.GET_SUBSCRIPTION -> {
                service.getSubscriptionInfo { result_ ->
                    when(result_) {
                        is EvroVioResponse.Success -> {
                            // Features are fetched synchronously inside the callback and merged
                            // into the data class copy. The returned JSON therefore always
                            // includes the current feature list.
                            val sfList = service.subscriptionFeatures
                            val subscriptionInfoWithFeatures = result_.response.copy(subscriptionFeatures = sfList)

                            val subscriptionMoshiAdapter = moshi.adapter(SubscriptionInfo::class.java)

                            val subscriptionInfoJson = subscriptionMoshiAdapter.toJson(subscriptionInfoWithFeatures)

                            result.success(subscriptionInfoJson)
                            DebugLogger.i("$PLUGIN_TAG subscriptionFeatures", "$sfList")
                            DebugLogger.i("$PLUGIN_TAG getSubscription", "$subscriptionInfoJson")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(result_.error.getCode(null), result_.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getSubscription", result_.error.message)
                        }
                    }
                }
            }

            EvrovioCommonMethods.CHECK_SUBSCRIPTION -> {
                // A missing or non-string appId becomes an empty string. deviceId stays null in
                // the same case and is passed on as null.
                val appId = call.argument<Any>("appId") as? String ?: ""
                val deviceId = call.argument<Any>("deviceId") as? String

                service.checkSubscription(appId, deviceId) { subscriptionInfoResponse ->

                    when (subscriptionInfoResponse) {
                        is EvroVioResponse.Success -> {
                            val subscriptionMoshiAdapter = moshi.adapter(SubscriptionInfo::class.java)

                            val subscriptionInfoJson =
                                subscriptionMoshiAdapter.toJson(subscriptionInfoResponse.response)

                            result.success(subscriptionInfoJson)
                            DebugLogger.i("$PLUGIN_TAG $methodType", "$subscriptionInfoJson")
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                subscriptionInfoResponse.error.getCode(null),
                                subscriptionInfoResponse.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG $methodType", subscriptionInfoResponse.error.message)
                        }
                    }
                }
            }

            EvrovioCommonMethods.GET_SUBSCRIPTION_FEATURES -> {
                // Runs on the IO dispatcher of the caller's scope. The feature collection is
                // converted to a List and serialized as a JSON array of strings, and any exception
                // is reported as error "0".
                coroutineScope.launch(Dispatchers.IO) {
                    try {
                        val sfList = service.subscriptionFeatures
                        val subscriptionFeaturesMoshiAdapter =
                            moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
                        val featuresJson = subscriptionFeaturesMoshiAdapter.toJson(sfList.toList())
                        result.success(featuresJson)
                        DebugLogger.i("$PLUGIN_TAG $methodType", "featuresJson: $featuresJson")
                    } catch (ex: Exception) {
                        result.error("0", "Failed to resolve subscription features", null)
                        DebugLogger.e("$PLUGIN_TAG $methodType", "features ERROR: $ex")
                    }
                }
            }

            EvrovioCommonMethods.HANDLE_PUSH -> {
                // The payload is forwarded only when it is a JSONObject or a map; other types are skipped.
                // Either way the call answers with the current LoginService.isLoggedIn value.
                val payload = call.argument<Any>("payload")

                if (payload is JSONObject) {
                    service.handlePush(payload)
                } else if (payload is Map<*, *>) {
                    service.handlePush(JSONObject(payload))
                }

                result.success(LoginService.isLoggedIn())
            }

            EvrovioCommonMethods.UPDATE_NOTIFICATIONS_PERMISSION_BY_USER -> {
                // A missing or non-boolean flag skips the update, but the call still answers true.
                val areNotificationsEnabled = call.argument<Any>("areNotificationsEnabled") as? Boolean
                DebugLogger.i("$PLUGIN_TAG", "Settings updateNotificationsPermissionByUser: $areNotificationsEnabled")

                if (areNotificationsEnabled != null) {
                    notificationsManager.updateNotificationsPermissionByUser(areNotificationsEnabled, true)
                }
                result.success(true)
            }

            EvrovioCommonMethods.GET_PLUGIN_INFO -> {
                // Answers a fixed string; nothing is queried.
                result.success("SDK Ver:6.2.160; Plugin Ver:1.0-SNAPSHOT:281")
            }

            EvrovioCommonMethods.IS_ANDROID_PROCESS_RUNNING -> {
                // A missing name becomes an empty string; see isProcessRunning for how the match
                // is made.
                val processName = call.argument<Any>("processName") as? String ?: ""
                val isProcessRunning = isProcessRunning(processName)
                result.success(isProcessRunning)
            }

            EvrovioCommonMethods.REGISTER_FOR_PUSH_NOTIFICATIONS -> {
                // The argument map is turned into a JSON string with JSONObject. That string is
                // stored before Moshi parses it, so it is saved even if parsing then fails.
                val mapArgument = call.argument<Any>("pushNotificationsConfig") as? Map<String?, Any?>

                val pushNotificationsConfigJsonString =
                    mapArgument?.let { JSONObject(it).toString() }
                DebugLogger.i("$PLUGIN_TAG", "PushNotificationsConfig json string: $pushNotificationsConfigJsonString")

                val pushNotificationsConfig = pushNotificationsConfigJsonString?.let {
                    try {
                        settingsStoreManager.setPushNotificationsConfig(pushNotificationsConfigJsonString)

                        val pushNotificationsConfigMoshiAdapter = moshi.adapter(PushNotificationsConfig::class.java)
                        pushNotificationsConfigMoshiAdapter.fromJson(pushNotificationsConfigJsonString)
                    } catch (ex: Exception) {
                        DebugLogger.e("$PLUGIN_TAG", "PushNotificationsConfig parse error", ex)
                        null
                    }
                }

                // A null map, a parse exception or a null from fromJson all answer false. Only a
                // parsed config registers destinations and answers true.
                if (pushNotificationsConfig != null) {
                    pushNotificationsManager.initSupportedPushDestinationsAndPayloadTypes(pushNotificationsConfig)

                    // The config's extra destinations are copied into a list before registering
                    // them with the service.
                    service.registerForExtraPushNotifications(pushNotificationsConfig.additionalPushDestinationsForRegistration.toList())

                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            EvrovioCommonMethods.GET_DEVICE_ID -> processPendingCalls(result)
            // The autofill framework and its settings action exist from API 26, so the request is
            // made only there.
            EvrovioCommonMethods.REQUEST_SET_AUTOFILL_SERVICE -> 
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
                    requestAutofillService(activity, result)
                } else {
                    result.success(false)
                }
            EvrovioCommonMethods.CHECK_IS_AUTOFILL_SUPPORTED -> {
                var isSupported = false
                // Below API 26, or without an AutofillManager, the answer is false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
                    val afManager = context.getSystemService(AutofillManager::class.java)
                    if (afManager != null && afManager.isAutofillSupported) {
                        isSupported = true
                    }
                }
                result.success(isSupported)
            }
            EvrovioCommonMethods.CHECK_IS_AUTOFILL_SERVICE_ENABLED -> {
                var isEnabled = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
                    val afManager = context.getSystemService(AutofillManager::class.java)
                    if (afManager != null) {
                        // hasEnabledAutofillServices reports whether the selected autofill service
                        // belongs to this app.
                        isEnabled = afManager.hasEnabledAutofillServices()
                    }
                }
                result.success(isEnabled)
            }

            EvrovioCommonMethods.CHECK_IS_ADVANCED_PROTECTION_ENABLED_AND_APPLICABLE -> {
                // Applicability is checked first. When the restrictions do not apply, the answer
                // is false whatever the stored enabled state is.
                if (!advancedProtectionStateManager.areAdvancedProtectionModeRestrictionsApplicable()) {
                    result.success(false)
                } else {
                    result.success(advancedProtectionStateManager.getCurrentEnabledState())
                }
            }

            EvrovioCommonMethods.MARK_ADVANCED_PROTECTION_NOTIFICATION_AS_TRIGGERED -> {
                advancedProtectionStateManager.markAdvancedProtectionNotificationAsTriggered()
                result.success(true)
            }

            EvrovioCommonMethods.SYNC_KEEP_ALIVE_PING_INPUT_DATA_AND_STATE_FOR_ANDROID -> {
                // Bundle id and state default to empty strings. The service id may stay null and
                // is passed on as null.
                val appBundleId = call.argument<Any>("appBundleId") as? String ?: ""
                val subscriptionState = call.argument<Any>("subscriptionState") as? String ?: ""
                val subscriptionServiceId = call.argument<Any>("subscriptionServiceId") as? String

                keepAliveService.syncPingInputData(appBundleId, subscriptionState, subscriptionServiceId)
                result.success(true)
            }

            EvrovioCommonMethods.DISMISS_NOTIFICATION_AND_MARK_HANDLED -> {
                // The id must arrive as an Int. Otherwise nothing is dismissed, but the call still
                // answers true.
                val notificationId = call.argument<Any>("notificationId") as? Int

                if (notificationId != null) {
                    notificationsManager.dismissNotificationAndMarkHandled(notificationId)
                }
                result.success(true)
            }

            EvrovioCommonMethods.MARK_AS_READY_TO_RECEIVE_EVENTS -> {
                DebugLogger.d(PLUGIN_TAG, "Service received MARK_AS_READY_TO_RECEIVE_EVENTS")
                // Each ready marker only signals dataFlowManager and answers true unconditionally.
                dataFlowManager.onAppReadyToReceiveEvents()
                result.success(true)
            }

            EvrovioCommonMethods.MARK_AS_READY_TO_RECEIVE_USER_ACCOUNT_EVENTS -> {
                DebugLogger.d(PLUGIN_TAG, "Service received MARK_AS_READY_TO_RECEIVE_USER_ACCOUNT_EVENTS")
                dataFlowManager.onAppReadyToReceiveUserAccountEvents()
                result.success(true)
            }

            EvrovioCommonMethods.APP_MODE_SELECTION_NOTIFICATION -> {
                DebugLogger.d(PLUGIN_TAG, "Service received APP_MODE_SELECTION_NOTIFICATION")

                // A missing or non-string mode is stored as null.
                val appModeSelection = call.argument<Any>("appMode") as? String

                settingsStoreManager.setAppModeSelection(appModeSelection)
                result.success(true)
            }

            EvrovioCommonMethods.RESET_APP_MODE_SELECTION -> {
                DebugLogger.d(PLUGIN_TAG, "Service received RESET_APP_MODE_SELECTION")

                settingsStoreManager.resetAppModeSelection()
                result.success(true)
            }

            EvrovioCommonMethods.MARK_AS_READY_TO_RECEIVE_PUSH_NOTIFICATIONS_EVENTS -> {
                DebugLogger.d(PLUGIN_TAG, "Service received MARK_AS_READY_TO_RECEIVE_PUSH_NOTIFICATIONS_EVENTS")
                dataFlowManager.onAppReadyToReceivePushNotificationsEvents()
                result.success(true)
            }

            EvrovioCommonMethods.START_LOGGING -> {
                try {
                    DebugLogger.d(PLUGIN_TAG, "Service received START_LOGGING")
                    // A missing duration becomes 0. Any exception from the argument or the service
                    // is reported as error "0".
                    val durationMinutes = call.argument<Int?>("durationMinutes") ?: 0
                    service.startLogging(durationMinutes)
                    result.success(true)
                } catch (ex: Exception) {
                    result.error("0", "Failed to start logging", null)
                }
            }

            EvrovioCommonMethods.STOP_LOGGING -> {
                try {
                    DebugLogger.d(PLUGIN_TAG, "Service received STOP_LOGGING")
                    service.stopLogging()
                    result.success(true)
                } catch (ex: Exception) {
                    result.error("0", "Failed to stop logging", null)
                }
            }

            EvrovioCommonMethods.IS_LOGGING_ENABLED -> {
                DebugLogger.d(PLUGIN_TAG, "Service received IS_LOGGING_ENABLED")
                result.success(service.isLoggingEnabled)
            }

            EvrovioCommonMethods.REQUEST_TRIAL_ASYNC -> {
                DebugLogger.d(PLUGIN_TAG, "Service received ${EvrovioCommonMethods.REQUEST_TRIAL_ASYNC}")
                // The "appId" argument is passed as partnerId. Only result code 2000 counts as
                // success. Any other code becomes a channel error whose code comes from getCode
                // and whose message includes the number; for example, code 4001 gives "... method
                // error with code 4001".
                val dryRun = call.argument<Any>("dryRun") as? Boolean ?: false
                val partnerId = call.argument<Any>("appId") as? String ?: ""
                val trialId = call.argument<Any>("trialId") as? String ?: ""

                service.requestTrialAsync(dryRun, trialId, partnerId) { resultCode ->
                    if (resultCode == 2000) {
                        result.success(true)
                    } else {
                        result.error(
                            resultCode.getCode(),
                            "${EvrovioCommonMethods.REQUEST_TRIAL_ASYNC} method error with code $resultCode",
                            null
                        )
                    }
                }
            }

            EvrovioCommonMethods.REDEEM_CODE_ASYNC -> {
                DebugLogger.d(PLUGIN_TAG, "Service received ${EvrovioCommonMethods.REDEEM_CODE_ASYNC}")
                // Trace of the check below: dryRun true with 3005 answers true, dryRun true with
                // 2000 is an error, and dryRun false with 2000 answers true.
                val dryRun = call.argument<Any>("dryRun") as? Boolean ?: false
                val forceApply = call.argument<Any>("forceApply") as? Boolean ?: false
                
                val partnerId = call.argument<Any>("appId") as? String ?: ""
                val code = call.argument<Any?>("redeem") as? String ?: ""

                service.redeemCodeAsync(dryRun, forceApply, code, partnerId) { resultCode ->
                    // A real redeem succeeds with 2000, a dry run with 3005
                    if ((!dryRun && resultCode == 2000) ||
                        (dryRun && resultCode == 3005)
                    ) {
                        result.success(true)
                    } else {
                        result.error(
                            resultCode.getCode(), "${EvrovioCommonMethods.REDEEM_CODE_ASYNC} method error with code $resultCode", null
                        )
                    }
                }
            }

            else -> {
                // Unrecognized methods leave the result unanswered, so the caller must reply or
                // pass the call on.
                isHandled = false
            }
        }

        return isHandled
    }

    // A null id removes the cached value. Exceptions are only logged, so a storage failure never
    // changes the reply already sent.
    private fun cacheDeviceId(deviceId: String?) {
        try {
            if (deviceId != null) {
                encryptedPrefs.saveStringValueForKey(DEVICE_ID, deviceId)
            } else {
                encryptedPrefs.resetValueForKey(DEVICE_ID)
            }
        } catch (ex: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Failure attemptUpdateCachedDeviceId", ex)
        }
    }

    // Order of choice: a ready JSON credentialsKey wins; otherwise a token plus key is serialized;
    // otherwise the entry is removed. There is no try here; callers catch exceptions.
    private fun cacheCredentials(userToken: String?, userTokenKey: String?, credentialsKey: String?) {
        if (credentialsKey != null) {
            encryptedPrefs.saveStringValueForKey(CREDENTIALS_KEY, credentialsKey)
        } else if (userToken != null && userTokenKey != null) {
            val cred = CredentialsToken(userTokenKey, userToken)
            val credJson = credentialsParser.toJson(cred)
            encryptedPrefs.saveStringValueForKey(CREDENTIALS_KEY, credJson)
        } else {
            encryptedPrefs.resetValueForKey(CREDENTIALS_KEY)
        }
    }

    // With refresh true, credentials are fetched again from the service and cached from its
    // callback. Otherwise the given values are cached directly. On a refresh, an unknown
    // credential type clears the cache, NotLoggedIn clears it, and any other error leaves it
    // unchanged.
    private fun refreshCachedUserToken(
        userToken: String? = null,
        userTokenKey: String? = null,
        credentialsKey: String? = null,
        refresh: Boolean = false
    ) {
        try {
            if (refresh) {
                service.getCredentials { credentialsResponse ->
                    when (credentialsResponse) {
                        is EvroVioResponse.Success -> {
                            var userToken: String? = null
                            var userTokenKey: String? = null

                            // Try Credentials.UserToken case
                            if (credentialsResponse.response is Credentials.UserToken) {
                                userToken = (credentialsResponse.response as Credentials.UserToken).token
                                userTokenKey = "UserToken"
                            }
                            // Try Credentials.AccessToken case
                            else if (credentialsResponse.response is Credentials.AccessToken) {
                                userToken = (credentialsResponse.response as Credentials.AccessToken).token
                                userTokenKey = "AccessToken"
                            }
                            cacheCredentials(userToken, userTokenKey, null)
                        }
                        is EvroVioResponse.Error -> {
                            if (credentialsResponse.error is EvroVioResponseError.NotLoggedIn) {
                                cacheCredentials(null, null, null)
                            } else {
                                DebugLogger.e("$PLUGIN_TAG getCredentials", "Failure attemptUpdateCachedUserToken ${credentialsResponse.error.message}")
                            }
                        }
                    }
                }
            } else {
                cacheCredentials(userToken, userTokenKey, credentialsKey)
            }
        } catch (ex: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Failure attemptUpdateCachedUserToken", ex)
        }
    }

    // Unsupported events are dropped with a warning. Subscription changes are wrapped and
    // deduplicated here; others may be wrapped by the VPN or parental handler, and anything left
    // is wrapped generically. The result goes to dataFlowManager unless it is marked to skip.
    private fun handleEvent(event: Events) {
        DebugLogger.d(PLUGIN_TAG, "SDK emitted event: $event")
        if (!isEventHandled(event)) {
            DebugLogger.w("$PLUGIN_TAG events delegate", "Unsupported Event: $event")

            return
        }

        var eventTimestamp: Long
        var eventContainerModel: EventContainerModel? = null
        var shouldMarkAsHandled = false
        var shouldSkipEvent = false
        var evTimestampExc: Exception? = null
        try {
            // Refreshes the cached credentials but leaves the model null, so the event still goes
            // on through the handlers and generic wrapping below.
            if (event is ACCOUNT.EVT_WRONG_CREDENTIALS) {
                refreshCachedUserToken(refresh = true)
            } else if (event is ACCOUNT.EVT_SUBSCRIPTION_CHANGED) {
                // The last appId and status are kept in preferences, so a repeated subscription
                // event can be detected across calls.
                val lastSubscriptionAppId = settingsStoreManager.getLastSubscriptionAppId()
                val lastSubscriptionStatus = settingsStoreManager.getLastSubscriptionStatus()

                DebugLogger.d(PLUGIN_TAG, "emitEvent lastSubscriptionEventAppId: $lastSubscriptionAppId")
                DebugLogger.d(PLUGIN_TAG, "emitEvent lastSubscriptionEventStatus: $lastSubscriptionStatus")

                val currentSubscription = when (val subscription = event.subscriptionResponse) {
                    is EvroVioResponse.Success -> OPEventSubscriptionChanged(event.appId, event.status, subscription.response)
                    is EvroVioResponse.Error -> OPEventSubscriptionChanged(event.appId, event.status, null, subscription.error.getCode(null), subscription.error.message)
                }

                DebugLogger.d(PLUGIN_TAG, "emitEvent currentSubscriptionEventAppId: ${event.appId}")
                DebugLogger.d(PLUGIN_TAG, "emitEvent currentSubscriptionEventStatus: ${event.status.name}")

                // True when both stored values are null or empty. Example: stored appId "" and
                // status null give true, so the event counts as a change.
                val isMissingPreviousEventData: Boolean =
                    ((lastSubscriptionAppId != null && lastSubscriptionAppId.isNotEmpty())
                            || (lastSubscriptionStatus != null && lastSubscriptionStatus.isNotEmpty())).not()
                // With stored values present, an event with the same appId and the same status
                // name counts as unchanged; a difference in either counts as a change.
                val isSubscriptionEventDataChangeFromLastEventData: Boolean =
                    (if (isMissingPreviousEventData) true
                    else lastSubscriptionAppId != event.appId || lastSubscriptionStatus != event.status.name).also {
                        DebugLogger.d(
                            PLUGIN_TAG,
                            "emitEvent isSubscriptionEventDataChangeFromLastEventData: $it, isMissingPreviousEventData$isMissingPreviousEventData"
                        )
                    }
                // Unchanged events are skipped, but the new values are still stored and the model
                // is still built.
                shouldSkipEvent = !isSubscriptionEventDataChangeFromLastEventData

                settingsStoreManager.setLastSubscriptionAppId(event.appId)
                settingsStoreManager.setLastSubscriptionStatus(event.status.name)

                eventTimestamp = System.currentTimeMillis()
                eventContainerModel = EventContainerModel(false, eventTimestamp, currentSubscription)

                DebugLogger.d(PLUGIN_TAG, "emitEvent event: $event - shouldSkipEvent: $shouldSkipEvent")

                // The keep-alive ping is started only when the subscription data actually changed.
                if (isSubscriptionEventDataChangeFromLastEventData) {
                    keepAliveService.tryStartInitialPingWithSchedule(true, false)
                }
            }
            // Subscription events already have a model, so only other events reach these handlers.
            // The VPN handler goes first, and the parental handler runs only if the model is still
            // null; its shouldMarkAsHandled then replaces the VPN's.
            if (eventContainerModel == null && vpnHandler.isSupportedEventHandler) {
                eventContainerModel = vpnHandler.transformEventAndWrapWithEventContainerModel(event)
                shouldMarkAsHandled = vpnHandler.shouldSendEventToApp(event).not()
            }
            if (eventContainerModel == null && parentalHandler.isSupportedEventHandler) {
                // The parental handler needs to know whether events currently flow to the
                // foreground.
                val isAppLaunchAldExpected = dataFlowManager.isForegroundEventsDataFlow()
                eventContainerModel = parentalHandler.transformEventAndWrapWithEventContainerModel(event)
                shouldMarkAsHandled = parentalHandler.shouldSendEventToApp(event, isAppLaunchAldExpected).not()
            }
            // Anything not wrapped above, such as wrong-credentials or events of other supported
            // SDKs, is wrapped as is with the current time.
            eventContainerModel?.let {
            } ?: run {
                eventTimestamp = System.currentTimeMillis()
                eventContainerModel = EventContainerModel(false, eventTimestamp, event)
            }
        } catch (ex: Exception) {
            // The exception is kept and printed after the try. If it happened before a model was
            // built, the error branch below logs instead of consuming.
            evTimestampExc = ex
        }

        evTimestampExc?.printStackTrace()
        eventContainerModel?.let {
            if (shouldSkipEvent) {
                DebugLogger.i("$PLUGIN_TAG events delegate", "Skipping event: $event")
            } else {
                DebugLogger.i("$PLUGIN_TAG events delegate", "Consuming event: $event")
                // shouldMarkAsHandled is true when the VPN or parental handler reported that the
                // event should not go to the app.
                dataFlowManager.onEventReceived(
                    it,
                    shouldMarkAsHandled
                )
            }
        } ?: run {
            DebugLogger.e("$PLUGIN_TAG events delegate", "Error when trying to handle received event: $event")
        }
    }

    // The two account events are always accepted. Any other event must be claimed by an enabled
    // SDK dependency.
    private fun isEventHandled(event: Events): Boolean {
        val checkIsAnEvrovioEvent = event is ACCOUNT.EVT_SUBSCRIPTION_CHANGED || event is ACCOUNT.EVT_WRONG_CREDENTIALS
        return if (!checkIsAnEvrovioEvent) {
            isSupportedByDependencies(event)
        } else {
            checkIsAnEvrovioEvent
        }
    }
    // Each key overwrites result, so the non-local return at the top of the next iteration keeps
    // the first true. Example: keys VPN_SDK then APP_LOCK_SDK, where VPN claims the event: the
    // loop returns true before APP_LOCK_SDK can reset it. An empty map gives false.
    private fun isSupportedByDependencies(event: Events): Boolean{
        var result = false
        sdksDependenciesRepository.dependencies.keys.forEach { key ->
            if(result){
                return result
            }
            when (key) {
                SdkDependencyType.ANTITHEFT_SDK -> result = sdksDependenciesRepository.isEnabled(key) && antiTheftHandler.isSupportedEvrovioSdkEvent(event)
                SdkDependencyType.WEB_PROTECTION_DNS_SDK -> result = sdksDependenciesRepository.isEnabled(key) && fentaRelHandler.isSupportedEvrovioSdkEvent(event)
                SdkDependencyType.PCAAS -> result = sdksDependenciesRepository.isEnabled(key) && parentalHandler.isSupportedEvrovioSdkEvent(event)
                SdkDependencyType.ACCOUNT_PRIVACY_SDK -> result = sdksDependenciesRepository.isEnabled(key) && accountPrivacyHandler.isSupportedEvrovioSdkEvent(event)
                SdkDependencyType.SCAM_ALERT_SDK -> result = sdksDependenciesRepository.isEnabled(key) && zenlaVexHandler.isSupportedEvrovioSdkEvent(event)
                SdkDependencyType.SCAN_SDK_ML_EVROVIO_RELEASE -> result = sdksDependenciesRepository.isEnabled(key) && antimalwareHandler.isSupportedEvrovioSdkEvent(event)
                SdkDependencyType.APP_LOCK_SDK -> result = sdksDependenciesRepository.isEnabled(key) && appLockHandler.isSupportedEvrovioSdkEvent(event)
                SdkDependencyType.APP_ANOMALY_SDK -> result = sdksDependenciesRepository.isEnabled(key) && appAnomalyHandler.isSupportedEvrovioSdkEvent(event)
                SdkDependencyType.CHAT_PROTECTION_SDK -> result = sdksDependenciesRepository.isEnabled(key) && belbeDexHandler.isSupportedEvrovioSdkEvent(event)
                SdkDependencyType.VPN_SDK -> result = sdksDependenciesRepository.isEnabled(key) && vpnHandler.isSupportedEvrovioSdkEvent(event)
                SdkDependencyType.DIGITAL_IDENTITY_PROTECTION_SDK -> result = sdksDependenciesRepository.isEnabled(key) && digitalIdentityHandler.isSupportedEvrovioSdkEvent(event)
                // These dependencies have no events handled here
                SdkDependencyType.CALENDAR_PROTECTION_SDK,
                SdkDependencyType.WEB_SECURITY_SDK_EVROVIO_RELEASE,
                SdkDependencyType.MANAGEMENT_SDK,
                SdkDependencyType.NOT_SUPPORTED -> result = false
                else -> {}
            }
        }
        return result
    }

    // Uses the app config's partnerId as the third argument to the subscription check.
    private fun isSubscriptionActive(appId: String?, subscriptions: List<Subscription>) =
        SubscriptionUtils.checkIsSubscriptionActive(
            appId,
            subscriptions,
            appConfigService.getAppConfig().partnerId
        )

    // Returns the built notification paired with its settings id, or null when the manager returns
    // no settings.
    private fun createPermanentNotification() =
        notificationsManager.getPermanentServiceNotificationSettingsAndPrepareChannel(true, true)?.let { notificationSettings ->
            notificationsManager.getEvrovioForegroundNotificationForSettings(notificationSettings).getNotification(context).let { notif ->
                Pair(notif, notificationSettings.id)
            }
        }


    // Only the entry with this process's pid is compared, so the answer is true only when this
    // code runs inside the process named "package:processName". For example, package "com.x" and
    // name "svc" match "com.x:svc".
    private fun isProcessRunning(processName: String): Boolean {
        val pid = android.os.Process.myPid()
        val applicationPackageName = context.packageName
        DebugLogger.i(
            "$PLUGIN_TAG isAndroidProcessRunning", "Using applicationId: $applicationPackageName to check for processName: $processName"
        )
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (process in activityManager.runningAppProcesses) {
            if (process.pid == pid && !TextUtils.isEmpty(process.processName)) {
                val queryProcessName = process.processName
                if (queryProcessName == "$applicationPackageName:$processName") {
                    return true.also { DebugLogger.i("$PLUGIN_TAG isAndroidProcessRunning", "Found processName: $queryProcessName") }
                }
            }
        }
        return false
    }

    // Runs only when partnerModules contains "dwm" and the flag is not yet set. It refreshes the
    // parsed subscriptions and sets the flag once "dataprivacy" is active. An empty list leaves
    // the flag unset, so the next listing checks again.
    private fun syncSubscriptions() {
        val isDipFeatureEnabled = appConfigService.getAppConfig().partnerModules?.contains(
            "dwm"
        ) ?: false

        if (isDipFeatureEnabled) {
            if (!settingsStoreManager.isDipUpdateNotificationTriggered()) {
                subscriptionsService.listParsedSubscriptions(true) { subscriptions ->
                    if(subscriptions.isEmpty()){
                        DebugLogger.d(PLUGIN_TAG,"syncUserDataAfterSubscriptionRetrieval - subscriptions list is empty")
                    } else {
                        if (isSubscriptionActive("dataprivacy", subscriptions)) {
                            DebugLogger.d(PLUGIN_TAG,"syncUserDataAfterSubscriptionRetrieval - DIP subscription is active")
                            settingsStoreManager.setDipUpdateNotificationTriggered()
                        }
                    }
                }
            }
        }
    }

    // Without an activity the call answers false at once. Otherwise the settings screen is opened
    // for this package, and the result waits for onActivityResult with request code 5400.
    private fun requestAutofillService(activity: Activity?, result: MethodChannel.Result) {
        if (activity == null) {
            result.success(false)
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
        intent.data = Uri.parse("package:" + activity.applicationContext.packageName)
        activity.startActivityForResult(intent, REQUEST_AUTOFILL_SERVICE_ACTIVITY_RESULT_CODE)

        pendingAutofillResult = result
    }

    // The two request codes must differ so onActivityResult can route them. The notification id
    // and channel constants are both 5.
    companion object {
        private const val PERM_NOTIF_ID = 5
        private const val PERM_NOTIF_CHAN = 5
        private const val DEVICE_ID = "device_id"
        private const val CREDENTIALS_KEY = "credentials_key"
        private const val REQUEST_SETTINGS_SERVICE_ACTIVITY_RESULT_CODE = 5300
        private const val REQUEST_AUTOFILL_SERVICE_ACTIVITY_RESULT_CODE = 5400
    }
}
