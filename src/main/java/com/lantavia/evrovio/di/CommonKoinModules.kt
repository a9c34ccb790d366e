/*
 * The shared Koin modules the app starts with (EvrovioInitManager.initKoin): the app's Moshi, the
 * command services and config services, tracking, the background-service helpers (notifications,
 * receivers, overlays), the SDK dependency list and repository, the resolvers of the evrovio
 * channel with the data flows behind them, and the event handlers.
 */
package com.lantavia.evrovio.di

import account.offline.storage.MainOfflineJsonFilesManager
import account.offline.storage.PushNotificationsOfflineJsonFilesManager
import account.offline.storage.UserAccountOfflineJsonFilesManager
import app.config.service.AppConfigService
import app.config.service.CredentialsTokenMapper
import app.config.service.KarmaConfigService
import app.config.service.PushReceiverConfigService
import app.config.service.SensitiveAppConfigService
import app.config.service.UiConfigSettingsService
import app.dataflow.DataFlowManager
import app.dataflow.ForegroundAndBackgroundDataFlowManager
import app.dependencies.SdkDependenciesRepository
import app.karma.ConnectApiHandler
import app.karma.EvrovioBridge
import app.karma.EvrovioPlugin2
import app.karma.KarmaMethodHandler
import app.karma.LoginHandler
import app.karma.MethodCallHandler
import app.karma.MethodCallResolver
import app.karma.MethodCallResolver2
import app.karma.PasswordManagerHandler
import app.karma.SimpleMethodCallHandler
import app.prefs.PreferencesStore
import com.lantavia.evrovio.application.start_manager.EvrovioStartManager
import com.lantavia.evrovio.application.start_manager.EvrovioStartManagerImpl
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PushNotificationEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.bridge.sdkmodules.notifications.CommonNotificationManager
import com.lantavia.evrovio.datasource.services.commands.ConnectApiService
import com.lantavia.evrovio.datasource.services.commands.DefaultAppSettingsService
import com.lantavia.evrovio.datasource.services.commands.EvrovioCommonService
import com.lantavia.evrovio.datasource.services.commands.KarmaService
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.datasource.services.commands.SubscriptionParser
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.datasource.services.dependencies.SdksDependenciesService
import com.lantavia.evrovio.datasource.services.receivers.EvrovioPushNotificationsReceiver
import com.lantavia.evrovio.datasource.services.receivers.EvrovioScheduledNotificationsReceiver
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.framework.EvrovioPushNotificationsManager
import com.lantavia.evrovio.framework.EvrovioScheduledNotificationsManager
import com.lantavia.evrovio.framework.PasswordManagerNotificationsManager
import com.lantavia.evrovio.moshi.adapter.DateToLongAdapter
import com.lantavia.evrovio.moshi.adapter.EmptyStringToLongAdapter
import com.lantavia.evrovio.moshi.adapter.EventsToStringAdapterRegistry
import com.lantavia.evrovio.moshi.adapter.FileToStringAdapter
import com.lantavia.evrovio.moshi.adapter.KotlinxSerializationJsonArrayAdapter
import com.lantavia.evrovio.moshi.adapter.KotlinxSerializationJsonObjectAdapter
import com.lantavia.evrovio.moshi.adapter.MoshiGsonObjectAdapter
import com.lantavia.evrovio.moshi.adapter.RgbaColorAdapter
import com.lantavia.evrovio.util.AdvancedProtectionStateManager
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.SharedPreferencesHelper
import com.lantavia.evrovio.util.notifications.PermanentNotificationDriver
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import engagement.EngagementScheduler
import eventhandler.EventHandler
import eventhandler.EventHandlersController
import eventhandler.PushNotificationEventHandlerImpl
import events.dataflow.MainDataFlowManager
import events.dataflow.PushNotificationsDataFlowManager
import events.dataflow.UserAccountDataFlowManager
import keepalive.KeepAliveService
import keepalive.KeepAliveTrackingHelper
import notifications.EngagementNotifier
import notifications4.NotificationEmitter
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import tracking.AdvancedProtectionTrackingHelper
import tracking.TrackingService

/**
 * One Moshi for the whole app. The registries bound as OptionalMoshiAdapter that share a base class
 * and label key are chained into one polymorphic factory; the other optional adapters and the
 * common adapters are added as they are. KotlinJsonAdapterFactory comes last, so every adapter
 * above takes precedence over reflection.
 */
val commonMoshiModule = module {
    single { EventsToStringAdapterRegistry() } bind OptionalMoshiAdapter::class
    single<Moshi> {
        val builder = Moshi.Builder()
        val optionalAdapters = getAll<OptionalMoshiAdapter>()
        optionalAdapters.filterIsInstance<PolymorphicJsonAdapterRegistry<Any>>()
            .groupBy { it.baseClass to it.labelKey }
            .forEach { (key, registries) ->
                var factory = PolymorphicJsonAdapterFactory.of(key.first, key.second)
                registries.forEach { factory = it.register(factory) }
                builder.add(factory)
            }
        optionalAdapters.filter { it !is PolymorphicJsonAdapterRegistry<*> }.forEach { builder.add(it) }
        builder
            .add(RgbaColorAdapter())
            .add(EmptyStringToLongAdapter())
            .add(DateToLongAdapter())
            .add(FileToStringAdapter())
            .add(KotlinxSerializationJsonObjectAdapter())
            .add(KotlinxSerializationJsonArrayAdapter())
            .add(MoshiGsonObjectAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
    }
}

val commandsServiceModule = module {
    single { AppCoroutineScope() }
    single { SharedPreferencesHelper(get()) }
    single { EncryptedSharedPreferencesHelper(get()) }
    single { PreferencesStore(get(), get()) }
    single { SensitiveAppConfigService() }
    single { AppConfigService(get(), get()) }
    single { UiConfigSettingsService(get(), get(), get()) }
    single { PushReceiverConfigService() }
    single { KarmaConfigService() }
    single { CredentialsTokenMapper(get()) }
    single { EvrovioCommonService }
    single { LoginService }
    single { ConnectApiService }
    single { DefaultAppSettingsService(get(), get(), get()) }
    single { KarmaService }
    single { SubscriptionParser(get()) }
    single { SubscriptionsService(get(), get(), get(), get()) }
    single { KeepAliveService(get(), get(), get(), get(), get(), get()) }
    single<EvrovioStartManager> {
        EvrovioStartManagerImpl(
            get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get()
        )
    }
}

val trackingServiceModule = module {
    singleOf(::TrackingService)
    single { KeepAliveTrackingHelper(get()) }
    singleOf(::AdvancedProtectionTrackingHelper)
}

val sdkBackgroundServiceModule = module {
    single { NotificationEmitter() }
    single { EvrovioOverlaysManager(get()) }
    single { EvrovioNotificationsManager(get(), get(), get(), get(), get(), get()) }
    single { EvrovioPushNotificationsManager(get(), get(), get(), get(), get()) }
    single { EvrovioScheduledNotificationsManager(get(), get(), get(), get(), get(), get()) }
    single { EvrovioPushNotificationsReceiver() }
    single { EvrovioScheduledNotificationsReceiver() }
    single { PermanentNotificationDriver(get()) }
    single { AdvancedProtectionStateManager(get(), get(), get(), get(), get(), get(), get()) }
    single { EngagementScheduler(get(), get(), get()) }
    single { EngagementNotifier(get(), get(), get(), get(), get(), get(), get(), get()) }
    single { PasswordManagerNotificationsManager(get(), get(), get(), get()) }
}

val sdkDependenciesServiceModule = module {
    single { SdksDependenciesService }
}

val sdkDependenciesRepositoryModule = module {
    single { SdkDependenciesRepository(get()) }
}

/**
 * The five resolvers every call of the evrovio channel is offered to, and the data flows that
 * carry the SDK's events to its event channels.
 */
val commandsRepositoryModule = module {
    single<EvrovioBridge> {
        EvrovioPlugin2(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get()
        )
    }
    single<MethodCallResolver2> { LoginHandler(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single<MethodCallResolver> { ConnectApiHandler(get()) }
    single<MethodCallHandler> { PasswordManagerHandler(get()) }
    single<SimpleMethodCallHandler> { KarmaMethodHandler(get(), get(), get(), get(), get()) }
    single { MainOfflineJsonFilesManager(get()) }
    single { PushNotificationsOfflineJsonFilesManager(get()) }
    single { UserAccountOfflineJsonFilesManager(get()) }
    single { MainDataFlowManager(get(), get(), get(), get()) }
    single { PushNotificationsDataFlowManager(get(), get(), get(), get()) }
    single { UserAccountDataFlowManager(get(), get(), get(), get()) }
    single<DataFlowManager> {
        ForegroundAndBackgroundDataFlowManager(get(), get(), get(), get(), get(), get(), get(), get(), get())
    }
}

/**
 * The controller hands each event to every handler bound as EventHandler, the SDKs' handlers
 * included (their modules bind them so).
 */
val eventHandlersModule = module {
    single { EventHandlersController(getAll<EventHandler>(), get()) }
    single<PushNotificationEventHandler> { PushNotificationEventHandlerImpl(get(), get(), get()) } bind EventHandler::class
    single<CommonNotificationManager> { CommonNotificationManagerImpl() }
}
