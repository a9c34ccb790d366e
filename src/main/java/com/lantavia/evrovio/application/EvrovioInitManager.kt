/*
 * Starts the app's dependency graph and its SDKs. The single entry point first starts Koin with
 * the shared modules, the fake SDK bridge modules and each SDK's internal and overwrite modules.
 * It then resolves the start manager and the config services, and stores the sensitive config. App
 * config and UI config settings load in parallel while the caller is blocked, and the
 * push-receiver and Karma configs are then seeded from the loaded app config. Last, the start
 * manager's offline setup steps run in a fixed order, and any exception is reported without
 * stopping startup.
 */
package com.lantavia.evrovio.application

import android.content.Context
import app.config.service.AppConfigService
import app.config.service.KarmaConfigService
import app.config.service.PushReceiverConfigService
import app.config.service.SensitiveAppConfigService
import app.config.service.UiConfigSettingsService
import app.evrovio.EvroVioManager
import com.lantavia.evrovio.application.start_manager.EvrovioStartManager
import com.lantavia.evrovio.di.*
import com.lantavia.evrovio.model.app_config.SensitiveAppConfig
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.FirebaseLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.startKoin

/**
 * Holds the services resolved from Koin; the nullable fields stay null until initRootDependencies
 * fills them during the entry call.
 */
class EvrovioInitManager : KoinComponent {

    private var evrovioStartManager: EvrovioStartManager? = null
    private var karmaConfigService: KarmaConfigService? = null
    private var pushReceiverConfigService: PushReceiverConfigService? = null
    private var sensitiveAppConfigService: SensitiveAppConfigService? = null
    /**
     * Assigned at the start of the entry call; reading it earlier throws
     * UninitializedPropertyAccessException, so every path that uses it runs after that assignment.
     */
    private lateinit var applicationContext: Context

    /**
     * Exposed within the module once loading finishes; both fields are still null before the entry
     * call and if resolution never reaches them.
     */
    internal var appConfigService: AppConfigService? = null
    internal var uiConfigSettingsService: UiConfigSettingsService? = null

    companion object {
        /**
         * Delegates to EvroVioManager and needs no Koin, so callers can check the process before
         * deciding to run initialization.
         */
        fun isTunnelProcess(context: Context): Boolean {
            return EvroVioManager.isTunnelProcessRunning(context)
        }
    }

    /**
     * Each call runs startKoin again, and Koin rejects a second start while a global context
     * exists, so this is called once per process.
     */
    fun initRootDependenciesAndEvrovioSdks(appContext: Context, sensitiveAppConfig: SensitiveAppConfig) {
        DebugLogger.d(PLUGIN_TAG, "EvrovioSdkInitManager - initRootDependenciesAndEvrovioSdks - START")
        // Must come first, because initRootDependencies and the receiver registrations both read
        // applicationContext.
        applicationContext = appContext
        initRootDependencies(sensitiveAppConfig)
        cleanupAndRestoreLastAppSessionDataAndInitEvrovioSdks()
        DebugLogger.d(PLUGIN_TAG, "EvrovioSdkInitManager - initRootDependenciesAndEvrovioSdks - DONE")
    }

    /**
     * Runs only after initRootDependencies has set evrovioStartManager. Stale data is cleaned before
     * settings are restored, and the SDKs are initialised before receivers are registered. The
     * first exception skips every later step in the block.
     */
    private fun cleanupAndRestoreLastAppSessionDataAndInitEvrovioSdks() {
        DebugLogger.i(
            PLUGIN_TAG,
            "EvrovioSdkInitManager - cleanupAndRestoreLastAppSessionDataAndInitEvrovioSdks - EvrovioSdks init - START"
        )
        try {
            // Safe calls make the whole sequence a silent no-op if the start manager was never
            // resolved.
            evrovioStartManager?.cleanupLastAppStartStaleData()
            evrovioStartManager?.restoreLastAppStartFeaturesSettings()
            evrovioStartManager?.initialiseSdkOffline()
            evrovioStartManager?.initialiseKarmaSdkOffline()
            evrovioStartManager?.registerExtraPushNotificationsOffline()
            evrovioStartManager?.registerPushNotificationReceiverOffline(applicationContext)
            evrovioStartManager?.registerScheduledNotificationReceiverOffline(applicationContext)
            evrovioStartManager?.cleanupDeprecatedFeatureSettingsAsync()
            DebugLogger.d(
                PLUGIN_TAG,
                "EvrovioSdkInitManager - cleanupAndRestoreLastAppSessionDataAndInitEvrovioSdks - EvrovioSdks init - success - DONE"
            )
        } catch (fault: Exception) {
            // Only Exception is caught, so Errors still propagate; caught failures are tracked as
            // non-fatal, and startup continues with the SDKs partly initialised.
            FirebaseLogger.trackNonFatal(fault)
            DebugLogger.e(
                PLUGIN_TAG,
                "EvrovioSdkInitManager - cleanupAndRestoreLastAppSessionDataAndInitEvrovioSdks - Failed to init Evrovio Sdks - error: $fault"
            )
        }
        DebugLogger.i(
            PLUGIN_TAG,
            "EvrovioSdkInitManager - cleanupAndRestoreLastAppSessionDataAndInitEvrovioSdks - EvrovioSdks init - COMPLETE"
        )
    }

    private fun initKoin(context: Context) {
        DebugLogger.i(PLUGIN_TAG, "EvrovioSdkInitManager - initKoin - START")
        // The fixed shared and fake bridge modules come first. Each SDK list below is appended
        // after them, so where Koin allows overriding, those later definitions replace matching
        // earlier ones.
        val koinModuleList = mutableListOf(
            commonMoshiModule,
            commandsServiceModule,
            trackingServiceModule,
            sdkBackgroundServiceModule,
            sdkDependenciesServiceModule,
            sdkDependenciesRepositoryModule,
            commandsRepositoryModule,
            eventHandlersModule,
            accountPrivacyFakeSdkBridgeModule,
            antiTheftFakeSdkBridgeModule,
            appAnomalyFakeSdkBridgeModule,
            vpnFakeSdkBridgeModule,
            appLockFakeSdkBridgeModule,
            antimalwareFakeSdkBridgeModule,
            zenlaVexFakeSdkBridgeModule,
            parentalFakeSdkBridgeModule,
            belbeDexFakeSdkBridgeModule,
            fentaRelFakeSdkBridgeModule,
            calendarProtectionFakeSdkBridgeModule,
            digitalIdentityProtectionFakeSdkBridgeModule,
            webSecurityFakeSdkBridgeModule,
            managementFakeSdkBridgeModule
        )
        // Each SDK list is appended whole, in the order of these blocks; reordering them changes
        // which duplicate definition is loaded last.
        accountPrivacySdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        antiTheftSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        appAnomalySdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        appLockSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        calendarProtectionSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        belbeDexSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        dipSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        pcaasSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        zenlaVexSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        antimalwareSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        vpnSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        fentaRelSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        webSecuritySdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        managementSdkInternalAndOverwriteKoinModules.forEach {
            koinModuleList.add(it)
        }
        // Installs the global Koin context that every get call in initRootDependencies resolves
        // from.
        startKoin {
            androidContext(context)
            modules(koinModuleList)
        }
        DebugLogger.i(PLUGIN_TAG, "EvrovioSdkInitManager - Init Koin Successful - DONE")
    }

    private fun initRootDependencies(sensitiveAppConfig: SensitiveAppConfig) {
        DebugLogger.i(PLUGIN_TAG, "EvrovioSdkInitManager - initRootDependencies - START")
        initKoin(applicationContext)

        evrovioStartManager = get<EvrovioStartManager>()
        sensitiveAppConfigService = get<SensitiveAppConfigService>()
        // The sensitive config is stored before any other config service is resolved or loaded.
        sensitiveAppConfigService?.setSensitiveAppConfig(sensitiveAppConfig)

        // Load the app config and the UI config settings in parallel and wait for both
        runBlocking {
            // runBlocking holds the calling thread until both launches finish. The IO dispatcher
            // keeps the loading work off that thread, and joinAll waits for both jobs before the
            // block returns.
            withContext(Dispatchers.IO) {
                listOf(
                    launch {
                        // Written on an IO thread, but the write is visible afterwards because the
                        // join completes before runBlocking returns.
                        appConfigService = get<AppConfigService>()
                        appConfigService?.initDefaultConfig()
                    },
                    launch {
                        uiConfigSettingsService = get<UiConfigSettingsService>()
                        uiConfigSettingsService?.init()
                    }
                ).joinAll()
            }
        }

        pushReceiverConfigService = get<PushReceiverConfigService>()
        // Both seeds read the same appConfig after the parallel load, and are skipped if
        // appConfigService is null.
        appConfigService?.let { pushReceiverConfigService?.initDefaultConfig(it.getAppConfig()) }
        karmaConfigService = get<KarmaConfigService>()
        appConfigService?.let { karmaConfigService?.initDefaultConfig(it.getAppConfig()) }
        DebugLogger.i(PLUGIN_TAG, "EvrovioSdkInitManager - initRootDependencies - DONE")
    }
}
