/*
 * Builds the Koin modules that wire the web protection bridge's interfaces to their
 * implementations, all as singletons. Definitions are created lazily on first request, so the
 * order of the modules does not matter. The repository and event handler pull their dependencies
 * through get(). Moshi, context and the notification and config services are not declared here, so
 * another loaded module must provide them.
 */
package com.lantavia.evrovio.fentarel.bridge.di

import androidx.annotation.Keep
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.FentaRelEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.FentaRelErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.FentaRelSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.FentaRelRepository
import com.lantavia.evrovio.fentarel.bridge.event_handler.FentaRelEventHandlerImpl
import com.lantavia.evrovio.fentarel.bridge.model.error.FentaRelErrorCodeResolverImpl
import com.lantavia.evrovio.fentarel.bridge.moshi.adapter.FentaRelEventsToStringAdapterRegistry
import com.lantavia.evrovio.fentarel.bridge.moshi.adapter.WhitelistedDomainToStringAdapter
import com.lantavia.evrovio.fentarel.bridge.provider.FentaRelSdkModuleProviderImpl
import com.lantavia.evrovio.fentarel.bridge.repository.commands.FentaRelRepositoryImpl
import eventhandler.EventHandler
import lifecycle.ProcessLifecycle
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import service.WebProtectionService

@Keep
object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> {
        return listOf(
            module {
                // bind also registers this singleton under OptionalMoshiAdapter, so both adapters
                // share that secondary type as well as their own.
                single<FentaRelEventsToStringAdapterRegistry> {
                    FentaRelEventsToStringAdapterRegistry()
                }.bind<OptionalMoshiAdapter>()
                single<WhitelistedDomainToStringAdapter> {
                    WhitelistedDomainToStringAdapter()
                }.bind<OptionalMoshiAdapter>()
            },
            module {
                single<FentaRelSdkModuleProvider> {
                    FentaRelSdkModuleProviderImpl()
                }
            },
            module {
                // ProcessLifecycle is a Kotlin object, so this definition only exposes its single
                // instance for injection, including into the repository.
                single<ProcessLifecycle> {
                    ProcessLifecycle
                }
            },
            module {
                single<FentaRelRepository> {
                    // Each get() is resolved by parameter type when the repository is first
                    // requested, and it fails at that point if no matching definition is loaded.
                    FentaRelRepositoryImpl(
                        service = get(),
                        moshi = get(),
                        errorCodeResolver = get()
                    )
                }
                single<WebProtectionService> {
                    WebProtectionService()
                }
            },
            module {
                // The handler is also bound as EventHandler, so it can be resolved through that
                // generic type.
                single<FentaRelEventHandler> {
                    FentaRelEventHandlerImpl(
                        context = get(),
                        moshi = get(),
                        appConfigService = get(),
                        evrovioNotificationsManager = get(),
                        inAppNotificationsManager = get()
                    )
                }.bind<EventHandler>()
            },
            module {
                // This supplies the error code resolver that the repository's constructor asks
                // for.
                single<FentaRelErrorCodeResolver> {
                    FentaRelErrorCodeResolverImpl()
                }
            }
        )
    }
}
