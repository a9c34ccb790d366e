/*
 * Builds the Koin modules for the app-lock bridge, with each module registering one singleton.
 * Some are also bound to a shared supertype, so they can be resolved by that type as well.
 * Constructor arguments are filled by get(), so the modules work only when definitions for those
 * types, such as Context, Moshi, the notification managers and AppConfigService, are loaded with
 * them.
 */
package com.lantavia.evrovio.applock.bridge.di

import androidx.annotation.Keep

import com.lantavia.evrovio.applock.bridge.event_handler.AppLockEventHandlerImpl
import com.lantavia.evrovio.applock.bridge.model.error.AppLockErrorCodeResolverImpl
import com.lantavia.evrovio.applock.bridge.moshi.adapter.AppLockEventsToStringAdapterRegistry
import com.lantavia.evrovio.applock.bridge.provider.AppLockSdkModuleProviderImpl
import com.lantavia.evrovio.applock.bridge.repository.commands.AppLockRepositoryImpl
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AppLockEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AppLockErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.AppLockSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AppLockRepository

import eventhandler.EventHandler

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

import applock.AppLockService

// do not remove Keep annotation used to prevent minify
@Keep
object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> {
        return listOf(
            module {

                // bind makes this same singleton resolvable as OptionalMoshiAdapter too, so code
                // that asks for that type receives this registry.
                single {
                    AppLockEventsToStringAdapterRegistry()
                } bind OptionalMoshiAdapter::class

            },
            module {
                single<AppLockSdkModuleProvider> { AppLockSdkModuleProviderImpl() }
            },
            module {
                // AppLockService is returned as it stands, so every lookup yields that same
                // instance.
                single { AppLockService }
            },
            module {
                single<AppLockRepository> {
                    AppLockRepositoryImpl(get(), get(), get())
                }
            },
            module {
                single<AppLockEventHandler> {
                    // The five get() calls resolve by constructor parameter type the first time
                    // this singleton is requested, so a missing definition fails then and not at
                    // load. bind also exposes the singleton as EventHandler.
                    AppLockEventHandlerImpl(get(), get(), get(), get(), get())
                } bind EventHandler::class

            },
            module {
                single<AppLockErrorCodeResolver> {
                    AppLockErrorCodeResolverImpl()
                }
            }
        )
    }
}
