/*
 * Registers the chat protection bridge's Koin definitions, each as a single, so one shared
 * instance is built on first lookup and reused afterwards. getKoinModules gives the caller a list
 * of modules to load together. Definitions fetch their constructor arguments with get, so types
 * declared in one module (the error code resolver, status manager, data set builders and file
 * manager) feed the repository and data flow manager declared in another. Context,
 * AppCoroutineScope, EventHandlersController, EngagementScheduler and the Moshi instance are not
 * declared here, so another loaded module must provide them, or resolving a definition that needs
 * them throws.
 */
package com.lantavia.evrovio.belbedex.bridge.di

import android.content.Context

import androidx.annotation.Keep

import com.lantavia.evrovio.bridge.sdkmodules.dataflow.BelbeDexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.BelbeDexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.BelbeDexErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.BelbeDexSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.BelbeDexRepository
import com.lantavia.evrovio.belbedex.bridge.dataflow.BelbeDexDataFlowManagerImpl
import com.lantavia.evrovio.belbedex.bridge.event_handler.BelbeDexEventHandlerImpl
import com.lantavia.evrovio.belbedex.bridge.model.error.BelbeDexErrorCodeResolverImpl
import com.lantavia.evrovio.belbedex.bridge.moshi.adapter.BelbeDexEventsToStringAdapterRegistry
import com.lantavia.evrovio.belbedex.bridge.provider.BelbeDexSdkModuleProviderImpl
import com.lantavia.evrovio.belbedex.bridge.repository.commands.BelbeDexRepositoryImpl
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.util.AppCoroutineScope

import app.config.service.AppConfigService
import app.config.service.UiConfigSettingsService

import j10.BelbeDexService

import engagement.EngagementScheduler

import eventhandler.EventHandler
import eventhandler.EventHandlersController

import notifications4.NotificationEmitter

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

import com.squareup.moshi.Moshi

import l10.ScheduledNotificationsManager

import belbedex.storage.OfflineJsonFilesManager

@Keep
object InternalKoinModules {

    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> {
        // List order does not decide resolution, because a dependency is looked up only when the
        // instance that needs it is first created.
        return listOf(
            belbeDexEventsToStringAdapterRegistryModule,
            belbeDexSdkModuleProviderModule,
            datasetBuildersModule,
            belbeDexRepositoryModule,
            belbeDexEventHandlerModule,
            belbeDexErrorCodeResolverModule,
            offlineJsonFileManagerModule,
            belbeDexStatusManagerModule
        )
    }

    private val belbeDexSdkModuleProviderModule: Module
        get() = module {
            single<BelbeDexSdkModuleProvider> {
                BelbeDexSdkModuleProviderImpl()
            }
        }

    private val belbeDexEventsToStringAdapterRegistryModule: Module
        get() = module {
            // Registered under its own type and, through bind, also as OptionalMoshiAdapter, so
            // both lookups return this one instance.
            single {
                BelbeDexEventsToStringAdapterRegistry()
            } bind OptionalMoshiAdapter::class
        }

    private val datasetBuildersModule: Module
        get() = module {
            // BelbeDexService is referenced without a constructor call, so this single registers
            // that existing instance for injection into the repository.
            single {
                BelbeDexService
            }
        }

    private val belbeDexEventHandlerModule: Module
        get() = module {
            // The bind to EventHandler makes this same handler instance resolvable as an
            // EventHandler as well as a BelbeDexEventHandler.
            single<BelbeDexEventHandler> {
                BelbeDexEventHandlerImpl(
                    context = get<Context>(),
                    moshi = get<Moshi>(),
                    appConfigService = get<AppConfigService>(),
                    evrovioOverlaysManager = get<EvrovioOverlaysManager>(),
                    evrovioNotificationsManager = get<EvrovioNotificationsManager>(),
                    inAppNotificationsManager = get<NotificationEmitter>(),
                    uiConfigSettingsService = get<UiConfigSettingsService>()
                )
            } bind EventHandler::class
        }

    private val belbeDexRepositoryModule: Module
        get() = module {
            // Takes the error code resolver and status manager from other modules. Both are
            // singles, so the repository shares those instances with any other consumer.
            single<BelbeDexRepository> {
                BelbeDexRepositoryImpl(
                    service = get<BelbeDexService>(),
                    moshi = get<Moshi>(),
                    errorCodeResolver = get<BelbeDexErrorCodeResolver>(),
                    scheduledNotificationsManager = get<ScheduledNotificationsManager>()
                )
            }
        }

    private val belbeDexErrorCodeResolverModule: Module
        get() = module {
            single<BelbeDexErrorCodeResolver> {
                BelbeDexErrorCodeResolverImpl()
            }
        }

    private val offlineJsonFileManagerModule: Module
        get() = module {
            // Declared without a type argument, so it is keyed by the concrete
            // OfflineJsonFilesManager type that the data flow manager requests just below.
            single {
                OfflineJsonFilesManager(get<Context>())
            }

            single<BelbeDexDataFlowManager> {
                BelbeDexDataFlowManagerImpl(
                    get<AppCoroutineScope>(),
                    get<OfflineJsonFilesManager>(),
                    get<EventHandlersController>(),
                    get<Moshi>()
                )
            }
        }

    private val belbeDexStatusManagerModule: Module
        get() = module {
            // The repository also resolves this, so both share one status manager.
            single {
                ScheduledNotificationsManager(
                    context = get<Context>(),
                    engagementScheduler = get<EngagementScheduler>(),
                    appConfigService = get<AppConfigService>()
                )
            }
        }
}
