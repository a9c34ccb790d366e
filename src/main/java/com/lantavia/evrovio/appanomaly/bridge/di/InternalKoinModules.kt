/*
 * Builds the dependency-injection graph for the app anomaly bridge as a list of Koin modules. Each
 * module registers a singleton, mostly exposing an implementation under its interface. Every get()
 * is resolved by parameter type from all loaded modules, so the repository, event handler and data
 * flow managers need bindings declared in sibling modules to be loaded with them.
 */
package com.lantavia.evrovio.appanomaly.bridge.di

import androidx.annotation.Keep
import com.lantavia.evrovio.appanomaly.bridge.dataflow.AppAnomalyDataFlowManagerImpl
import com.lantavia.evrovio.appanomaly.bridge.event_handler.AppAnomalyEventHandlerImpl
import com.lantavia.evrovio.appanomaly.bridge.model.error.AppAnomalyErrorCodeResolverImpl
import com.lantavia.evrovio.appanomaly.bridge.moshi.adapter.AppAnomalyEventsToStringAdapterRegistry
import com.lantavia.evrovio.appanomaly.bridge.moshi.adapter.AppAnomalyToStringAdapter
import com.lantavia.evrovio.appanomaly.bridge.provider.AppAnomalySdkModuleProviderImpl
import com.lantavia.evrovio.appanomaly.bridge.repository.commands.AppAnomalyRepositoryImpl
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.AppAnomalyDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AppAnomalyEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AppAnomalyErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.AppAnomalySdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AppAnomalyRepository
import dataflow.AppAnomalyDataFlowHelper
import eventhandler.EventHandler
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import appanomaly.AppAnomalyService

@Keep
object InternalKoinModules {

  /**
   * JvmStatic lets Java callers invoke this as a static method on the object.
   */
  @JvmStatic
  @Keep
  fun getKoinModules(): List<Module> = listOf(
    module {
      // The bind adds OptionalMoshiAdapter as a secondary type, so both adapters can be looked up
      // together under that type.
      single { AppAnomalyEventsToStringAdapterRegistry() } bind OptionalMoshiAdapter::class
      single { AppAnomalyToStringAdapter() } bind OptionalMoshiAdapter::class
    },
    module {
      single<AppAnomalySdkModuleProvider> { AppAnomalySdkModuleProviderImpl() }
    },
    module {
      // Registers the AppAnomalyService object itself, so any get() expecting AppAnomalyService receives that
      // one instance.
      single { AppAnomalyService }
    },
    module {
      single<AppAnomalyRepository> { AppAnomalyRepositoryImpl(get(), get(), get()) }
    },
    module {
      single<AppAnomalyEventHandler> {
        // Also bound to EventHandler, so a request for the generic handler type yields this same
        // singleton.
        AppAnomalyEventHandlerImpl(get(), get(), get(), get(), get(), get(), get(), get())
      } bind EventHandler::class
    },
    module {
      single<AppAnomalyErrorCodeResolver> { AppAnomalyErrorCodeResolverImpl() }
    },
    module {
      single<AppAnomalyDataFlowManager> { AppAnomalyDataFlowManagerImpl(get(), get(), get(), get()) }
      single { AppAnomalyDataFlowHelper(get()) }
    }
  )
}
