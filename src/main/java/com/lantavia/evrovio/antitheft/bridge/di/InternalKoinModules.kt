/*
 * Supplies the Koin definitions that wire the anti-theft bridge together, one small module per
 * singleton. The anti-theft service, error-code resolver and engagement notifier feed the repository,
 * while the event handler draws on the context, overlays manager, anti-theft service and UI settings
 * service. Each definition is a lazy single, built once on first request and then shared. Because
 * resolution waits for that request, module order in the list does not matter, but every type
 * fetched with get must be registered in the same Koin application.
 */
package com.lantavia.evrovio.antitheft.bridge.di

import android.content.Context
import androidx.annotation.Keep
import com.lantavia.evrovio.antitheft.bridge.event_handler.AntiTheftEventHandlerImpl
import com.lantavia.evrovio.antitheft.bridge.model.error.AntiTheftErrorCodeResolverImpl
import com.lantavia.evrovio.antitheft.bridge.moshi.adapter.AntiTheftEventsToStringAdapterRegistry
import com.lantavia.evrovio.antitheft.bridge.provider.AntiTheftSdkModuleProviderImpl
import com.lantavia.evrovio.antitheft.bridge.repository.commands.AntiTheftRepositoryImpl
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntiTheftEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AntiTheftErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.AntiTheftSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AntiTheftRepository
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import app.config.service.AppConfigService
import app.config.service.UiConfigSettingsService
import engagement2.EngagementNotifier
import eventhandler.EventHandler
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import com.squareup.moshi.Moshi
import engagement.EngagementScheduler
import antitheft.AntiTheftService

@Keep
object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> {
        // Each call builds new Module instances, whose objects are only created when first
        // requested.
        return listOf(
            module {
                // Through bind, the registry is also returned for OptionalMoshiAdapter lookups, as
                // the same instance.
                single {
                    AntiTheftEventsToStringAdapterRegistry()
                } bind OptionalMoshiAdapter::class
            },
            module {
                single<AntiTheftSdkModuleProvider> {
                    AntiTheftSdkModuleProviderImpl()
                }
            },
            module {
                // Registers the AntiTheftService object itself, so every get<AntiTheftService>() returns
                // that one object.
                single { AntiTheftService }
            },
            module {
                single<AntiTheftRepository> {
                    AntiTheftRepositoryImpl(
                        get<AntiTheftService>(),
                        get<Moshi>(),
                        get<AntiTheftErrorCodeResolver>(),
                        get<EngagementNotifier>()
                    )
                }
            },
            module {
                // Through bind, Koin also returns this same handler for EventHandler lookups.
                single<AntiTheftEventHandler> {
                    AntiTheftEventHandlerImpl(
                        get<Context>(),
                        get<Moshi>(),
                        get<EvrovioOverlaysManager>(),
                        get<AntiTheftService>(),
                        get<UiConfigSettingsService>()
                    )
                } bind EventHandler::class
            },
            module {
                single<AntiTheftErrorCodeResolver> {
                    AntiTheftErrorCodeResolverImpl()
                }
            },
            module {
                single {
                    EngagementNotifier(
                        get<Context>(),
                        get<EngagementScheduler>(),
                        get<AppConfigService>()
                    )
                }
            }
        )
    }
}
