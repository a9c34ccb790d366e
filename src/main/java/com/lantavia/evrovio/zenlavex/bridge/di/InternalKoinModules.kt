/*
 * Builds the list of Koin modules that wire the Scam Alert bridge. Each module registers one or
 * two lazily created singletons, and each get() pulls a constructor argument from whatever graph
 * the whole list is loaded into. All modules must be loaded together for those lookups to resolve.
 */
package com.lantavia.evrovio.zenlavex.bridge.di

import androidx.annotation.Keep

import autofill.AutofillCompat

import com.lantavia.evrovio.bridge.sdkmodules.dataflow.ZenlaVexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.ZenlaVexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.ZenlaVexErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.ZenlaVexSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.ZenlaVexRepository
import com.lantavia.evrovio.zenlavex.bridge.dataflow.controller.ZenlaVexDataFlowManagerImpl
import com.lantavia.evrovio.zenlavex.bridge.event_handler.ZenlaVexEventHandlerImpl
import com.lantavia.evrovio.zenlavex.bridge.model.error.ZenlaVexErrorCodeResolverImpl
import com.lantavia.evrovio.zenlavex.bridge.moshi.adapter.ZenlaVexEventsToStringAdapterRegistry
import com.lantavia.evrovio.zenlavex.bridge.provider.ZenlaVexSdkModuleProviderImpl
import com.lantavia.evrovio.zenlavex.bridge.repository.commands.ZenlaVexRepositoryImpl

import engagement.EngagementController

import eventhandler.EventHandler

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

import storage.ScamAlertStorage

/** Koin modules registering the Scam Alert bridge implementations as singletons. */
@Keep
internal object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> {
        // Each call builds new Module objects rather than reusing earlier ones.
        return listOf(
            module {
                // The bind makes requests for OptionalMoshiAdapter return this same registry
                // instance.
                single { ZenlaVexEventsToStringAdapterRegistry() } bind OptionalMoshiAdapter::class
            },
            module {
                single<ZenlaVexSdkModuleProvider> { ZenlaVexSdkModuleProviderImpl() }
            },
            module {
                // Registers the AutofillCompat object itself, so nothing is constructed.
                single { AutofillCompat }
            },
            module {
                single<ZenlaVexRepository> {
                    // Each get() is resolved by the inferred parameter type when the repository is
                    // first requested. A missing definition fails at that point, not when this
                    // list is built.
                    ZenlaVexRepositoryImpl(get(), get(), get(), get(), get())
                }
            },
            module {
                single<ZenlaVexEventHandler> {
                    // Binding EventHandler makes both interface lookups return one shared handler.
                    ZenlaVexEventHandlerImpl(get(), get(), get(), get(), get(), get(), get())
                } bind EventHandler::class
            },
            module {
                single<ZenlaVexErrorCodeResolver> { ZenlaVexErrorCodeResolverImpl() }
            },
            module {
                // Registered under its concrete type, so it is requested as ScamAlertStorage.
                single { ScamAlertStorage(get()) }
                single<ZenlaVexDataFlowManager> {
                    ZenlaVexDataFlowManagerImpl(get(), get(), get(), get())
                }
            },
            module {
                single { EngagementController(get(), get(), get()) }
            }
        )
    }
}
