/*
 * Gives the app one shared entry point to the SDK: init builds and starts it, and the other
 * members forward queries, callbacks and settings to EvroVioManager, InternalEvroVio, EvroVioProvider or
 * SubscriptionService. init fills an EvroVioManager.Builder one optional module at a time. For each
 * module it asks the dependency repository whether that SDK is present, has the matching provider
 * build a module from a config object, and adds the module only when one comes back. It then sets
 * the environment, partner and logging options and calls build once. The other methods pass their
 * callback results to the caller unchanged, whether success or error, so this layer does no error
 * handling of its own.
 */
package com.lantavia.evrovio.datasource.services.commands

import android.app.Notification
import android.content.Context

import app.di.locator.InjectionHelper
import app.evrovio.EvroVioManager
import app.settings.Environment
import app.settings.ServerEnvironment

import app.dependencies.SdkDependenciesRepository

import redeem.RedeemMode

import com.bd.android.connect.subscriptions.SubscriptionService
import com.bd.android.shared.BDUtils
import com.lantavia.evrovio.bridge.sdkmodules.config.AccountPrivacySdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.AntiTheftSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.AppAnomalySdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.AppLockSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.CalendarProtectionSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.BelbeDexSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.DigitalIdentityProtectionSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.ManagementSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.PCaaSSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.ZenlaVexSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.ScanSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.VpnSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.FentaRelSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.WebSecuritySdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.AccountPrivacySdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.AntiTheftSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.AntimalwareSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.AppAnomalySdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.AppLockSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.CalendarProtectionSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.BelbeDexSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.DigitalIdentityProtectionSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.ManagementSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.ParentalSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.ZenlaVexSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.VpnSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.FentaRelSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.WebSecuritySdkModuleProvider
import com.lantavia.evrovio.model.dependencies.SdkDependencyType
import com.lantavia.evrovio.sdk.cloudcomm.AccountInfo
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionInfo
import com.lantavia.evrovio.sdk.core.EvroVioConfig
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioForegroundNotification
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.internals.Credentials
import com.lantavia.evrovio.sdk.internals.InternalEvroVio
import com.lantavia.evrovio.sdk.internals.PushDestination
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

import org.json.JSONObject
import resources.StringRes

/**
 * As a Kotlin object there is one instance per process, so every provider and the repository is
 * resolved at most once and then shared by all callers.
 */
object EvrovioCommonService {

    /**
     * This repository decides which modules init adds. Like the providers below, it is looked up
     * on first access rather than when the object is loaded.
     */
    private val sdksDependenciesRepository: SdkDependenciesRepository by InjectionHelper.lazyResolve(SdkDependenciesRepository::class.java)

    /**
     * There is one provider per optional module. A provider is read only inside the matching
     * hasDependency branch of init, so with the lazy delegate it is never resolved when its SDK is
     * absent.
     */
    private val accountPrivacySdkModuleProvider: AccountPrivacySdkModuleProvider by InjectionHelper.lazyResolve(AccountPrivacySdkModuleProvider::class.java)
    private val antiTheftSdkModuleProvider: AntiTheftSdkModuleProvider by InjectionHelper.lazyResolve(AntiTheftSdkModuleProvider::class.java)
    private val vpnSdkModuleProvider: VpnSdkModuleProvider by InjectionHelper.lazyResolve(VpnSdkModuleProvider::class.java)
    private val appAnomalySdkModuleProvider: AppAnomalySdkModuleProvider by InjectionHelper.lazyResolve(AppAnomalySdkModuleProvider::class.java)
    private val appLockSdkModuleProvider: AppLockSdkModuleProvider by InjectionHelper.lazyResolve(AppLockSdkModuleProvider::class.java)
    private val antimalwareSdkModuleProvider: AntimalwareSdkModuleProvider by InjectionHelper.lazyResolve(AntimalwareSdkModuleProvider::class.java)
    private val zenlaVexSdkModuleProvider: ZenlaVexSdkModuleProvider by InjectionHelper.lazyResolve(ZenlaVexSdkModuleProvider::class.java)
    private val parentalSdkModuleProvider: ParentalSdkModuleProvider by InjectionHelper.lazyResolve(ParentalSdkModuleProvider::class.java)
    private val belbeDexSdkModuleProvider: BelbeDexSdkModuleProvider by InjectionHelper.lazyResolve(BelbeDexSdkModuleProvider::class.java)
    private val fentaRelSdkModuleProvider: FentaRelSdkModuleProvider by InjectionHelper.lazyResolve(FentaRelSdkModuleProvider::class.java)
    private val webSecuritySdkModuleProvider: WebSecuritySdkModuleProvider by InjectionHelper.lazyResolve(WebSecuritySdkModuleProvider::class.java)
    private val digitalIdentityProtectionSdkModuleProvider: DigitalIdentityProtectionSdkModuleProvider by InjectionHelper.lazyResolve(DigitalIdentityProtectionSdkModuleProvider::class.java)
    private val calendarProtectionSdkModuleProvider: CalendarProtectionSdkModuleProvider by InjectionHelper.lazyResolve(CalendarProtectionSdkModuleProvider::class.java)
    private val managementSdkModuleProvider: ManagementSdkModuleProvider by InjectionHelper.lazyResolve(ManagementSdkModuleProvider::class.java)

    /**
     * Forwards to InternalEvroVio with its first flag always set to false. A null deviceId is passed
     * through as is, and the SDK's response, success or error, goes straight to onResult.
     */
    fun checkSubscription(
        appId: String,
        deviceId: String?,
        onResult: (EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit,
    ) {
        InternalEvroVio.checkSubscription(false, appId, deviceId = deviceId) { result ->
            onResult(result)
        }
    }

    /**
     * Account details come from EvroVioManager and are relayed without any mapping or caching.
     */
    fun getAccountInfo(onResult: (EvroVioResponse<AccountInfo, EvroVioError>) -> Unit) {
        EvroVioManager.getAccountInfo { result ->
            @Suppress("UNCHECKED_CAST")
            onResult(result as EvroVioResponse<AccountInfo, EvroVioError>)
        }
    }

    /**
     * Credentials are read through InternalEvroVio rather than the public manager, and the response
     * is relayed as it arrives.
     */
    fun getCredentials(onResult: (EvroVioResponse<Credentials, EvroVioError>) -> Unit) {
        InternalEvroVio.getCredentials { result ->
            onResult(result)
        }
    }

    /**
     * Asks EvroVioProvider again on every read, so a null before init or login is returned as is and
     * nothing is cached here.
     */
    val deviceId: String?
        get() = InternalEvroVio.getDeviceId()

    /**
     * Builds a new read-only List on each access from whatever collection the SDK returns, so
     * callers cannot change the SDK's own copy through it.
     */
    val subscriptionFeatures: List<String>
        get() {
            return InternalEvroVio.getSubscriptionFeatures().toList()
        }

    /**
     * Subscription details are fetched fresh through EvroVioManager on each call and passed back
     * unchanged.
     */
    fun getSubscriptionInfo(onResult: (EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit) {
        EvroVioManager.getSubscriptionInfo { result ->
            @Suppress("UNCHECKED_CAST")
            onResult(result as EvroVioResponse<SubscriptionInfo, EvroVioError>)
        }
    }

    /**
     * The push payload is handed to the SDK without being checked or parsed here.
     */
    fun handlePush(payload: JSONObject) {
        EvroVioManager.handlePush(payload)
    }

    /**
     * Returns whatever builder.build() returns. The modules that get registered depend on two
     * things: which SDK dependencies the repository reports, and whether the provider for each one
     * returns a module. A module that is missing or returns null is skipped quietly, and the build
     * goes ahead with the rest. The two max-photo counts, the whitelist string and the tunnel flag
     * are passed to their configs without any check.
     */
    fun init(
        context: Context,
        partnerId: String,
        appId: String,
        firebaseId: String,
        lantaViaLicense: String,
        productIdWhitelist: String,
        appLockMaxPhotos: Int,
        antiTheftMaxPhotos: Int,
        typeLogin: String,
        fentaRelTunnelModeWithFirewall: Boolean,
        evrovioForegroundNotification: EvroVioForegroundNotification?,
        loggedInParentPermanentNotificationPair: Pair<Notification, Int>?,
        revokedVpnNotificationPair: Pair<Notification, Int>?
    ): EvroVioResponse<Any, EvroVioError> {

        // The license key is a secret and is not written to the log
        DebugLogger.d(
            PLUGIN_TAG,
            "SDK init params: partnerId: $partnerId, appId: $appId, firebaseId: $firebaseId, license: ***"
        )

        // Nothing takes effect until build() is called at the end. Every addModule and setter call
        // below only fills in this builder.
        val builder = EvroVioManager.Builder(context, partnerId, appId, firebaseId, lantaViaLicense)

        // init Vpn module
        if (loggedInParentPermanentNotificationPair != null) {
            // Runs only when the logged-in notification pair was supplied. If the VPN dependency
            // is present but the pair is null, the module is skipped and only the log line below
            // records it.
            if (sdksDependenciesRepository.hasDependency(SdkDependencyType.VPN_SDK)) {
                // The fourth slot takes the revoked pair when one is given and otherwise falls
                // back to the logged-in pair. So with revokedVpnNotificationPair null, all four
                // slots hold the same pair.
                vpnSdkModuleProvider.getSdkModule(
                    VpnSdkModuleConfig(
                        loggedInParentPermanentNotificationPair,
                        loggedInParentPermanentNotificationPair,
                        loggedInParentPermanentNotificationPair,
                        if (revokedVpnNotificationPair != null) revokedVpnNotificationPair else loggedInParentPermanentNotificationPair,
                        5
                    )
                )?.let { module ->
                    builder.addModule(module)
                }
            }
        } else {
            // Init still continues without VPN, so callers get no error for this case, only this
            // debug line.
            DebugLogger.d(PLUGIN_TAG, "loggedInParentPermanentNotificationPair not available - cannot init Vpn module")
        }

        // init Scam module
        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.SCAM_ALERT_SDK)) {
            // Every module block follows this pattern. A null from getSdkModule means the provider
            // could not supply a module, and ?.let makes sure that null never reaches addModule.
            zenlaVexSdkModuleProvider.getSdkModule(ZenlaVexSdkModuleConfig())?.let { module ->
                builder.addModule(module)
            }
        }

        // init App Anomaly module
        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.APP_ANOMALY_SDK)) {
            appAnomalySdkModuleProvider.getSdkModule(AppAnomalySdkModuleConfig())?.let { module ->
                builder.addModule(module)
            }
        }

        // init Chat Protection module
        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.CHAT_PROTECTION_SDK)) {
            belbeDexSdkModuleProvider.getSdkModule(BelbeDexSdkModuleConfig())?.let { module ->
                builder.addModule(module)
            }
        }

        // init App Lock module
        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.APP_LOCK_SDK)) {
            // appLockMaxPhotos goes into the config as given. Any limit on its value is left to
            // the module itself.
            appLockSdkModuleProvider.getSdkModule(AppLockSdkModuleConfig(appLockMaxPhotos))?.let { module ->
                builder.addModule(module)
            }
        }

        // init Web Protection module
        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.WEB_PROTECTION_DNS_SDK)) {
            // This block is gated on the DNS variant of the web protection dependency. The
            // whitelist and the firewall tunnel flag come straight from the caller.
            fentaRelSdkModuleProvider.getSdkModule(
                FentaRelSdkModuleConfig(
                    productIdWhitelist,
                    fentaRelTunnelModeWithFirewall
                )
            )?.let { module ->
                builder.addModule(module)
            }
        }

        // Parental Module
        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.PCAAS)) {
            // The parental provider receives a PCaaSSdkModuleConfig and is enabled by the PCAAS
            // dependency flag.
            parentalSdkModuleProvider.getSdkModule(PCaaSSdkModuleConfig())?.let { module ->
                builder.addModule(module)
            }
        }

        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.ANTITHEFT_SDK)) {
            // antiTheftMaxPhotos is passed through unchanged, in the same way as the App Lock
            // photo limit above.
            antiTheftSdkModuleProvider.getSdkModule(AntiTheftSdkModuleConfig(antiTheftMaxPhotos))
                ?.let { module ->
                    builder.addModule(module)
                }
        }

        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.ACCOUNT_PRIVACY_SDK)) {
            // Account privacy needs no settings, so it gets a default config.
            accountPrivacySdkModuleProvider.getSdkModule(AccountPrivacySdkModuleConfig())?.let { module ->
                builder.addModule(module)
            }
        }

        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.SCAN_SDK_ML_EVROVIO_RELEASE)) {
            // The antimalware provider is configured with ScanSdkModuleConfig and gated on the
            // SCAN_SDK_ML_EVROVIO_RELEASE dependency type.
            antimalwareSdkModuleProvider.getSdkModule(ScanSdkModuleConfig())?.let { module ->
                builder.addModule(module)
            }
        }

        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.WEB_SECURITY_SDK_EVROVIO_RELEASE)) {
            // Web security is separate from the DNS web protection block above: it has its own
            // dependency flag, provider and config.
            webSecuritySdkModuleProvider.getSdkModule(WebSecuritySdkModuleConfig())?.let { module ->
                builder.addModule(module)
            }
        }

        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.DIGITAL_IDENTITY_PROTECTION_SDK)) {
            // Digital identity protection is added with a default config when its dependency is
            // present.
            digitalIdentityProtectionSdkModuleProvider.getSdkModule(DigitalIdentityProtectionSdkModuleConfig())?.let { module ->
                builder.addModule(module)
            }
        }

        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.CALENDAR_PROTECTION_SDK)) {
            // Calendar protection follows the same gate-then-add pattern, with a default config.
            calendarProtectionSdkModuleProvider.getSdkModule(CalendarProtectionSdkModuleConfig())?.let { module ->
                builder.addModule(module)
            }
        }

        if (sdksDependenciesRepository.hasDependency(SdkDependencyType.MANAGEMENT_SDK)) {
            // Management is the last module added before the global builder settings are applied.
            managementSdkModuleProvider.getSdkModule(ManagementSdkModuleConfig())?.let { module ->
                builder.addModule(module)
            }
        }

        // Foreground notification for the SDK
        if (evrovioForegroundNotification != null) {
            // With no foreground notification, the builder's foreground setting is never called
            // and init continues. The fact is only logged.
            builder.setForegroundNotification(evrovioForegroundNotification)
        } else {
            DebugLogger.d(PLUGIN_TAG, "SDK init performed without foreground notification")
        }
        // The environment is always production here and staging is set to false just below.
        // Neither comes from a parameter, so changing them means editing this method.
        builder.setServerEnvironment(ServerEnvironment(Environment.PRODUCTION, context.getString(StringRes.loginServer)))
        // typeLogin is wrapped unchanged as the partner configuration.
        builder.setPartnerConfiguration(EvroVioConfig.PartnerConfiguration(typeLogin))
        builder.setStaging(false)
        // Turns BDUtils verbose logging off on every init, whatever it was set to before.
        BDUtils.setVerboseLogging(false)

        // The result is not inspected. The DONE log below is written whether the build succeeded
        // or returned an error.
        val result = builder.build()

        DebugLogger.d(PLUGIN_TAG, "SDK init DONE")

        return result
    }

    /**
     * Reads the SDK's current logging state on each access. This lets it reflect startLogging and
     * stopLogging calls made since.
     */
    val isLoggingEnabled: Boolean
        get() {
            return EvroVioManager.isLoggingEnabled()
        }

    fun redeemCodeAsync(
        dryRun: Boolean,
        forceApply: Boolean,
        redeem: String,
        appId: String,
        onResult: (status: Int) -> Unit
    ) {
        // The mode is picked in priority order, with dryRun beating forceApply. dryRun=true with
        // forceApply=true gives DryRun, false with true gives ForceApply, and false with false
        // gives Default. The raw integer status goes to onResult.
        SubscriptionService.getInstance().redeemCode(
            redeem,
            { status -> onResult(status) },
            appId,
            if (dryRun) RedeemMode.DryRun else if (forceApply) RedeemMode.ForceApply else RedeemMode.Default
        )
    }

    /**
     * The list of extra push destinations is handed to InternalEvroVio for registration as it
     * stands.
     */
    fun registerForExtraPushNotifications(pushDestinations: List<PushDestination>) {
        InternalEvroVio.funExtraPushRegisterMgmt(pushDestinations)
    }

    fun registerToEvents(delegate: (event: Events) -> Unit) {
        // Each SDK event is passed to the caller's delegate unchanged.
        EvroVioManager.setEventListener { event ->
            delegate(event)
        }
    }

    fun requestTrialAsync(
        dryRun: Boolean,
        trialId: String,
        appId: String,
        onResult: (status: Int) -> Unit
    ) {
        // Unlike redeemCodeAsync, dryRun is passed straight through as a boolean rather than
        // mapped to a RedeemMode.
        SubscriptionService.getInstance().requestTrial(
            trialId,
            { status -> onResult(status) },
            appId,
            dryRun
        )
    }

    fun startLogging(durationMinutes: Int) {
        // durationMinutes is not checked here. Any handling of zero or negative values is left to
        // EvroVioManager.
        EvroVioManager.startLogging(durationMinutes)
    }

    fun stopLogging() {
        // Ends logging in the SDK. isLoggingEnabled reports the resulting state on its next read.
        EvroVioManager.stopLogging()
    }

    fun updateForegroundNotification(notification: EvroVioForegroundNotification) {
        // Replaces the notification shown by the running SDK. It can be used whether or not init
        // received a foreground notification.
        EvroVioManager.updateForegroundNotification(notification)
    }
}
