/*
 * The bridge of each feature SDK as it stands when the SDK is not in the build: its repository
 * claims no method of the evrovio channel, its event handler is not supported and claims no event,
 * its data flow is not supported, its module provider has no module to add, and its settings are
 * not supported. An SDK that is in the build replaces these definitions with its own
 * (SdkInternalAndOverwriteKoinModules, loaded after these).
 */
package com.lantavia.evrovio.di

import android.app.Activity
import com.lantavia.evrovio.bridge.sdkmodules.config.*
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.*
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.VpnSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.*
import com.lantavia.evrovio.bridge.sdkmodules.notifications.CommonNotificationManager
import com.lantavia.evrovio.bridge.sdkmodules.notifications.ManagementNotificationManager
import com.lantavia.evrovio.bridge.sdkmodules.provider.*
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.*
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.Module
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module

val accountPrivacyFakeSdkBridgeModule = module {
    single<AccountPrivacyRepository> { FakeSdkRepository() }
    single<AccountPrivacyEventHandler> { FakeSdkEventHandler() }
    single<AccountPrivacySdkModuleProvider> { FakeSdkModuleProvider() }
}

val antiTheftFakeSdkBridgeModule = module {
    single<AntiTheftRepository> { FakeSdkRepository() }
    single<AntiTheftEventHandler> { FakeSdkEventHandler() }
    single<AntiTheftSdkModuleProvider> { FakeSdkModuleProvider() }
}

val appAnomalyFakeSdkBridgeModule = module {
    single<AppAnomalyRepository> { FakeSdkRepository() }
    single<AppAnomalyEventHandler> { FakeSdkEventHandler() }
    single<AppAnomalyDataFlowManager> { FakeSdkDataFlowManager() }
    single<AppAnomalySdkModuleProvider> { FakeSdkModuleProvider() }
}

val vpnFakeSdkBridgeModule = module {
    single<VpnFeatureRepository> { FakeSdkRepository() }
    single<VpnEventHandler> { FakeSdkEventHandler() }
    single<VpnDataFlowManager> { FakeSdkDataFlowManager() }
    single<VpnSdkModuleProvider> { FakeSdkModuleProvider() }
    single<VpnSettingsService> { FakeVpnSettingsService() }
}

val appLockFakeSdkBridgeModule = module {
    single<AppLockRepository> { FakeSdkRepository() }
    single<AppLockEventHandler> { FakeSdkEventHandler() }
    single<AppLockSdkModuleProvider> { FakeSdkModuleProvider() }
}

val antimalwareFakeSdkBridgeModule = module {
    single<AntimalwareRepository> { FakeSdkRepository() }
    single<AntimalwareEventHandler> { FakeSdkEventHandler() }
    single<AntimalwareDataFlowManager> { FakeSdkDataFlowManager() }
    single<AntimalwareSdkModuleProvider> { FakeSdkModuleProvider() }
}

val zenlaVexFakeSdkBridgeModule = module {
    single<ZenlaVexRepository> { FakeSdkRepository() }
    single<ZenlaVexEventHandler> { FakeSdkEventHandler() }
    single<ZenlaVexDataFlowManager> { FakeSdkDataFlowManager() }
    single<ZenlaVexSdkModuleProvider> { FakeSdkModuleProvider() }
}

val parentalFakeSdkBridgeModule = module {
    single<ParentalControlRepository> { FakeSdkRepository() }
    single<ParentalEventHandler> { FakeSdkEventHandler() }
    single<ParentalSdkModuleProvider> { FakeSdkModuleProvider() }
}

val belbeDexFakeSdkBridgeModule = module {
    single<BelbeDexRepository> { FakeSdkRepository() }
    single<BelbeDexEventHandler> { FakeSdkEventHandler() }
    single<BelbeDexDataFlowManager> { FakeBelbeDexDataFlowManager() }
    single<BelbeDexSdkModuleProvider> { FakeSdkModuleProvider() }
}

val fentaRelFakeSdkBridgeModule = module {
    single<FentaRelRepository> { FakeSdkRepository() }
    single<FentaRelEventHandler> { FakeSdkEventHandler() }
    single<FentaRelSdkModuleProvider> { FakeSdkModuleProvider() }
}

val calendarProtectionFakeSdkBridgeModule = module {
    single<CalendarProtectionRepository> { FakeSdkRepository() }
    single<CalendarProtectionSdkModuleProvider> { FakeSdkModuleProvider() }
}

val digitalIdentityProtectionFakeSdkBridgeModule = module {
    single<DigitalIdentityProtectionRepository> { FakeSdkRepository() }
    single<DigitalIdentityProtectionEventHandler> { FakeSdkEventHandler() }
    single<DigitalIdentityProtectionSdkModuleProvider> { FakeSdkModuleProvider() }
}

val webSecurityFakeSdkBridgeModule = module {
    single<WebSecurityRepository> { FakeSdkRepository() }
    single<WebSecuritySdkModuleProvider> { FakeSdkModuleProvider() }
}

val managementFakeSdkBridgeModule = module {
    single<ManagementRepository> { FakeSdkRepository() }
    single<ManagementSdkModuleProvider> { FakeSdkModuleProvider() }
    single<ManagementNotificationManager> { FakeManagementNotificationManager() }
}

private class FakeSdkRepository :
    AccountPrivacyRepository,
    AntiTheftRepository,
    AppAnomalyRepository,
    VpnFeatureRepository,
    AppLockRepository,
    AntimalwareRepository,
    ZenlaVexRepository,
    ParentalControlRepository,
    BelbeDexRepository,
    FentaRelRepository,
    CalendarProtectionRepository,
    DigitalIdentityProtectionRepository,
    WebSecurityRepository,
    ManagementRepository {
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean = false

    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean = false

    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result, coroutineScope: CoroutineScope): Boolean = false
}

private class FakeSdkEventHandler :
    AccountPrivacyEventHandler,
    AntiTheftEventHandler,
    AppAnomalyEventHandler,
    VpnEventHandler,
    AppLockEventHandler,
    AntimalwareEventHandler,
    ZenlaVexEventHandler,
    ParentalEventHandler,
    BelbeDexEventHandler,
    FentaRelEventHandler,
    DigitalIdentityProtectionEventHandler {
    override val isSupportedEventHandler: Boolean = false

    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean = false

    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? = null

    override suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
    }

    override fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean?): Boolean = false
}

private class FakeSdkDataFlowManager :
    AntimalwareDataFlowManager,
    AppAnomalyDataFlowManager,
    VpnDataFlowManager,
    ZenlaVexDataFlowManager {
    override fun isSupportedDataFlow(): Boolean = false

    override fun isForegroundEventsDataFlow(): Boolean = false

    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean = false

    override fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
    }

    override fun handleResumeWithStoredEventsData() {}

    override fun onAppReadyToReceiveEvents() {}

    override fun setForegroundEventsCommunicationParams(eventsEventSink: EventSink?) {}

    override fun setForegroundScanEventSinkCommunicationParams(scanEventSink: EventSink?) {}

    override fun switchToScanForegroundDataFlow() {}

    override fun switchToBackgroundDataFlow() {}

    override fun switchToEventsForegroundDataFlow() {}
}

private class FakeBelbeDexDataFlowManager : BelbeDexDataFlowManager {
    override val isSupportedDataFlow: Boolean = false

    override val isForegroundEventsDataFlow: Boolean = false

    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean = false

    override fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
    }

    override fun handleResumeWithStoredEventsData() {}

    override fun onAppReadyToReceiveEvents() {}

    override fun setForegroundEventsCommunicationParams(eventsEventSink: EventSink?) {}

    override fun switchToBackgroundDataFlow() {}

    override fun switchToEventsForegroundDataFlow() {}
}

private class FakeSdkModuleProvider :
    AccountPrivacySdkModuleProvider,
    AntiTheftSdkModuleProvider,
    AppAnomalySdkModuleProvider,
    VpnSdkModuleProvider,
    AppLockSdkModuleProvider,
    AntimalwareSdkModuleProvider,
    ZenlaVexSdkModuleProvider,
    ParentalSdkModuleProvider,
    BelbeDexSdkModuleProvider,
    FentaRelSdkModuleProvider,
    CalendarProtectionSdkModuleProvider,
    DigitalIdentityProtectionSdkModuleProvider,
    WebSecuritySdkModuleProvider,
    ManagementSdkModuleProvider {
    override fun getSdkModule(config: AccountPrivacySdkModuleConfig): Module? = null

    override fun getSdkModule(config: AntiTheftSdkModuleConfig): Module? = null

    override fun getSdkModule(config: ScanSdkModuleConfig): Module? = null

    override fun getSdkModule(config: AppAnomalySdkModuleConfig): Module? = null

    override fun getSdkModule(config: AppLockSdkModuleConfig): Module? = null

    override fun getSdkModule(config: BelbeDexSdkModuleConfig): Module? = null

    override fun getSdkModule(config: CalendarProtectionSdkModuleConfig): Module? = null

    override fun getSdkModule(config: DigitalIdentityProtectionSdkModuleConfig): Module? = null

    override fun getSdkModule(config: FentaRelSdkModuleConfig): Module? = null

    override fun getSdkModule(config: ManagementSdkModuleConfig): Module? = null

    override fun getSdkModule(config: PCaaSSdkModuleConfig): Module? = null

    override fun getSdkModule(config: VpnSdkModuleConfig): Module? = null

    override fun getSdkModule(config: WebSecuritySdkModuleConfig): Module? = null

    override fun getSdkModule(config: ZenlaVexSdkModuleConfig): Module? = null
}

private class FakeVpnSettingsService : VpnSettingsService {
    override fun isSupportedFeatureSettings(): Boolean = false

    override fun initSessionSettings() {}
}

private class FakeManagementNotificationManager : ManagementNotificationManager {
    override fun isSupportedNotificationManager(): Boolean = false

    override fun handleManagementPushNotifications(
        pushMessage: EvrovioPushNotification,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
    }
}

/**
 * Stands where the common push notifications manager goes until it is written: a new-device push
 * is only logged.
 */
internal class CommonNotificationManagerImpl : CommonNotificationManager {
    override fun handleCommonPushNotifications(
        pushNotification: EvrovioPushNotification,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        DebugLogger.w(PLUGIN_TAG, "CommonNotificationManager - not handled: $pushNotification")
    }
}
