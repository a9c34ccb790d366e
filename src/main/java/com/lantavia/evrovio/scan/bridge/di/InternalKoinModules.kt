/*
 * Builds the Antimalware bridge's dependency graph for Koin as a list of modules returned by one
 * static function. Every entry is a `single`, so Koin creates each instance lazily on first lookup
 * and then reuses it. Constructor arguments are filled by `get()` by type at that moment. Because
 * of this, the order of modules and declarations does not matter, but every requested type must be
 * registered somewhere in the loaded graph. Several types, such as `moshi`, `context`,
 * `appConfigService` and `notificationEmitter`, are not declared in this list and must come from
 * other modules.
 */
package com.lantavia.evrovio.scan.bridge.di

import androidx.annotation.Keep

import antimalware.storage.AntimalwareOfflineJsonFilesManager

import app.notifications2.AntimalwareManualScanNotificationManager
import app.notifications2.AntimalwareNotifier
import app.notifications2.EngagementNotificationScheduler

import app.issues.IssuesManagementService

import com.lantavia.evrovio.bridge.sdkmodules.dataflow.AntimalwareDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntimalwareEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AntimalwareErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.AntimalwareSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AntimalwareRepository
import com.lantavia.evrovio.framework.EvrovioToastsManager
import com.lantavia.evrovio.scan.bridge.dataflow.AntimalwareDataFlowManagerImpl
import com.lantavia.evrovio.scan.bridge.event_handler.AntimalwareEventHandlerImpl
import com.lantavia.evrovio.scan.bridge.model.error.AntimalwareErrorCodeResolverImpl
import com.lantavia.evrovio.scan.bridge.moshi.adapter.AntimalwareEventsToStringAdapterRegistry
import com.lantavia.evrovio.scan.bridge.moshi.adapter.AntimalwareResponseToStringAdapterRegistry
import com.lantavia.evrovio.scan.bridge.moshi.adapter.AntimalwareResultInfoToStringAdapter
import com.lantavia.evrovio.scan.bridge.moshi.adapter.ScanResultToStringAdapterRegistry
import com.lantavia.evrovio.scan.bridge.provider.AntimalwareSdkModuleProviderImpl
import com.lantavia.evrovio.scan.bridge.repository.commands.AntimalwareRepositoryImpl

import eventhandler.EventHandler

import fields.FieldBuilders

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

@Keep
object InternalKoinModules {

    /**
     * The list of Koin modules used at Antimalware Bridge SDK Level.
     *
     * @return A [List] of [Module]s.
     */
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> = listOf(

        // Moshi Adapters
        module {

            /* Moshi Adapter for AntimalwareEvents */
            single<AntimalwareEventsToStringAdapterRegistry> {
                // `bind` also registers this same instance under `OptionalMoshiAdapter`. All four
                // adapters below do the same, so they can be collected together through
                // `getAll<OptionalMoshiAdapter>()`.
                AntimalwareEventsToStringAdapterRegistry()
            } bind OptionalMoshiAdapter::class

            /* Moshi Adapter for AntimalwareResponse */
            single<AntimalwareResponseToStringAdapterRegistry> {
                AntimalwareResponseToStringAdapterRegistry()
            } bind OptionalMoshiAdapter::class

            /* Moshi Adapter for ScanResult */
            single<ScanResultToStringAdapterRegistry> {
                ScanResultToStringAdapterRegistry()
            } bind OptionalMoshiAdapter::class

            /* Moshi Adapter for AntimalwareResultInfo */
            single<AntimalwareResultInfoToStringAdapter> {
                AntimalwareResultInfoToStringAdapter()
            } bind OptionalMoshiAdapter::class
        },

        module {
            single<AntimalwareSdkModuleProvider> { AntimalwareSdkModuleProviderImpl() }
        },

        module {
            // `FieldBuilders` is a Kotlin object, so this definition hands out that single object
            // rather than building a new instance. This lets it be injected with `get()`.
            single<FieldBuilders> { FieldBuilders }
        },

        module {
            // The repository is created on first request. It pulls in the data flow manager, error
            // code resolver, engagement scheduler and notifier declared in this list, plus
            // `issuesManagementService` from elsewhere. If any of these is missing, Koin throws
            // when the repository is first resolved.
            single<AntimalwareRepository> {
                AntimalwareRepositoryImpl(
                    fieldBuilders = get(),
                    moshi = get(),
                    dataFlowManager = get(),
                    issuesManagementService = get(),
                    antimalwareErrorCodeResolver = get(),
                    engagementNotificationScheduler = get(),
                    antimalwareNotifier = get()
                )
            }
        },

        module {
            // Binding to `EventHandler` makes the same singleton available to code that asks for
            // the general event handler type.
            single<AntimalwareEventHandler> {
                AntimalwareEventHandlerImpl(
                    context = get(),
                    moshi = get(),
                    evrovioOverlaysManager = get(),
                    evrovioToastsManager = get(),
                    evrovioNotificationsManager = get(),
                    notificationEmitter = get(),
                    uiConfigSettingsService = get(),
                    appConfigService = get()
                )
            } bind EventHandler::class
        },

        module {
            // The resolver has no dependencies, and the repository shares this one instance
            // through `get()`.
            single<AntimalwareErrorCodeResolver> {
                AntimalwareErrorCodeResolverImpl()
            }
        },

        module {

            /* Antimalware Offline JSON Files Manager */
            single<AntimalwareOfflineJsonFilesManager> {
                // The offline JSON files manager needs only a context. Here it is consumed by the
                // data flow manager.
                AntimalwareOfflineJsonFilesManager(context = get())
            }

            // This definition depends on the manual scan notification manager declared just below
            // it. That works because singles are resolved lazily, not in declaration order.
            single<AntimalwareDataFlowManager> {
                AntimalwareDataFlowManagerImpl(
                    appCoroutineScope = get(),
                    antimalwareOfflineJsonFilesManager = get(),
                    sharedPreferencesHelper = get(),
                    eventHandlersController = get(),
                    manualScanNotificationManager = get(),
                    moshi = get()
                )
            }

            single<AntimalwareManualScanNotificationManager> {
                AntimalwareManualScanNotificationManager(
                    context = get(),
                    moshi = get(),
                    appCoroutineScope = get(),
                    evrovioNotificationsManager = get(),
                    notificationEmitter = get(),
                    appConfigService = get()
                )
            }
        },

        module {
            // The engagement scheduler is injected into the repository. It needs an
            // `engagementScheduler` that is not declared in this list.
            single<EngagementNotificationScheduler> {
                EngagementNotificationScheduler(
                    context = get(),
                    engagementScheduler = get(),
                    appConfigService = get()
                )
            }
        },

        module {
            // The notifier depends on the data flow manager, and the repository depends on both.
            // Resolving the repository therefore builds the data flow manager once and shares it
            // with the notifier.
            single<AntimalwareNotifier> {
                AntimalwareNotifier(
                    context = get(),
                    appConfigService = get(),
                    evrovioNotificationsManager = get(),
                    notificationEmitter = get(),
                    dataFlowManager = get(),
                    moshi = get()
                )
            }
        },

        module {
            // The issues management service and the toasts manager are used only by this SDK's
            // repository and event handler.
            single<IssuesManagementService> {
                IssuesManagementService(
                    moshi = get(),
                    settingsStoreManager = get(),
                    service = get(),
                    appCoroutineScope = get()
                )
            }
            single<EvrovioToastsManager> { EvrovioToastsManager(context = get()) }
        }
    )
}
