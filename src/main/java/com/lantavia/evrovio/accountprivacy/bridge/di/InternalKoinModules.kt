/*
 * Builds the Koin modules that wire the account privacy bridge, each registering one singleton and
 * binding an implementation to its bridge interface. The repository and event handler get their
 * constructor arguments through get(), resolved by type from the other definitions, so those
 * definitions must be loaded alongside them.
 */
package com.lantavia.evrovio.accountprivacy.bridge.di

import androidx.annotation.Keep

import app.privacy.AccountPrivacyManager

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

import com.lantavia.evrovio.accountprivacy.bridge.event_handler.AccountPrivacyEventHandlerImpl
import com.lantavia.evrovio.accountprivacy.bridge.model.error.AccountPrivacyErrorCodeResolverImpl
import com.lantavia.evrovio.accountprivacy.bridge.moshi.adapter.AccountPrivacyEventsToStringAdapterRegistry
import com.lantavia.evrovio.accountprivacy.bridge.provider.AccountPrivacySdkModuleProviderImpl
import com.lantavia.evrovio.accountprivacy.bridge.repository.commands.AccountPrivacyRepositoryImpl
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AccountPrivacyEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AccountPrivacyErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.AccountPrivacySdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AccountPrivacyRepository

import eventhandler.EventHandler

@Keep
object InternalKoinModules {
    /**
     * JvmStatic lets Java callers reach this as a static method on the class.
     */
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> = listOf(
        module {
            // The bind makes this same registry instance resolvable as OptionalMoshiAdapter too.
            single { AccountPrivacyEventsToStringAdapterRegistry() } bind OptionalMoshiAdapter::class
        },
        module {
            single<AccountPrivacySdkModuleProvider> { AccountPrivacySdkModuleProviderImpl() }
        },
        module {
            // Registers the existing AccountPrivacyManager object itself rather than constructing
            // a new instance.
            single { AccountPrivacyManager }
        },
        module {
            // Each get() is resolved by parameter type, and a definition that is not registered
            // fails only when this singleton is first created.
            single<AccountPrivacyRepository> { AccountPrivacyRepositoryImpl(get(), get(), get()) }
        },
        module {
            // Also exposed under the generic event handler type
            single<AccountPrivacyEventHandler> {
                AccountPrivacyEventHandlerImpl(get(), get(), get(), get(), get(), get(), get())
            } bind EventHandler::class
        },
        module {
            single<AccountPrivacyErrorCodeResolver> { AccountPrivacyErrorCodeResolverImpl() }
        }
    )
}
