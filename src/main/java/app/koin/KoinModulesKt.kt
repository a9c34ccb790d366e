/*
 * Builds the app's Koin dependency graph as nine modules, each filled by a private declare
 * function and gathered in allModules for startup. Every definition is a lazily created singleton
 * whose factory pulls its collaborators with get(). Those lookups cross module boundaries, wiring
 * networking (Gson, OkHttp with an encrypting interceptor, Retrofit, API clients), storage (secure
 * storage, the Room cache, coroutine dispatchers), repositories and autofill handlers at first
 * use. One DispatcherManager scope, SecureStorage and Cache are shared by every repository and
 * handler. The graph ends in MethodCallDispatcher, which bundles five qualified MethodHandler
 * singletons.
 */
package app.koin

import android.app.Application
import androidx.room.Room
import androidx.room.databaseBuilder
import app.autofill3.AutofillIntentFactory
import app.autofill.notify.AutofillNotifier
import app.autofill.notify.NotificationDisplayer
import app.autofill.notify.PendingIntentFactory
import app.autofill5.AutofillHandler
import app.cache.dao.migration1To2
import app.cache.dao.migration1To3
import app.cache.dao.migration2To3
import app.cache.handler.AutofillHandler as CacheAutofillHandler
import app.cache.handler.CacheMethodHandler
import app.cache.handler.CryptoMethodHandler
import app.cache.handler.MethodHandler
import app.cache.handler.RateUsMethodHandler
import app.cache.handler.SettingsMethodHandler
import app.securestorage.EncryptedSecureStorage
import app.securestorage.SecureStorage
import auth.AuthConfig
import autofill4.AutofillDatasetFactory
import autofill4.DatasetFactory
import autofill4.DatasetFactory2
import autofill.parsed.ParsedStructureManager
import autofill.parsed.ParsedStructureManagerImpl
import autofill.channel.AutofillMethodChannel
import com.lantavia.loki_mobile_plugin.data.datasource.cache.Cache
import com.lantavia.loki_mobile_plugin.data.dto.datastore.adapter.ByteArrayHexAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import credentials.AutofillRecordFactory
import credentials.AutofillStore
import credentials.DatastoreProvider
import credentials.DatastoreWriter
import credentials.DeviceStateStore
import credentials.FlagProvider
import credentials.SelectorStore
import crypto.Crypto
import crypto.remote.CryptoApi
import crypto.remote.CryptoInterceptor
import crypto.remote.SecurePassRetrofitApiClient
import crypto.remote.SyncApi
import datastore.api.DatastoreApi
import datastore.api.DatastoreApiClient
import dispatcher.DispatcherManager
import fingerprint.DeviceFingerprintProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.Logger
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import repository.CapturedInfoRepositoryImpl
import repository.NativeSecretRepositoryImpl
import repository.SecretRepositoryImpl
import repository.SelectorRepositoryImpl
import repository.SessionRepositoryImpl
import repository.SubscriptionRepositoryImpl
import repository.VaultRepositoryImpl
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import secrets.api.SecretApi
import secrets.api.SecretApiClient

public val settingsModule: Module = module { declareSettingsModule(this) }

public val cacheModule: Module = module { declareCacheModule(this) }

public val storageModule: Module = module { declareStorageModule(this) }

public val preferencesModule: Module = module { declarePreferencesModule(this) }

public val networkModule: Module = module { declareNetworkModule(this) }

public val cryptoModule: Module = module { declareCryptoModule(this) }

public val sessionModule: Module = module { declareSessionModule(this) }

public val domainModule: Module = module { declareDomainModule(this) }

public val methodHandlerModule: Module = module { declareMethodHandlerModule(this) }

/**
 * List order does not decide resolution: each get() is looked up among all loaded modules when a
 * singleton is first built. For example, networkModule can ask for SecureStorage from cryptoModule
 * although cryptoModule comes later. Every module must still be loaded, or the first lookup of a
 * type it declares fails.
 */
public val allModules: List<Module> = listOf(
    settingsModule,
    storageModule,
    networkModule,
    cacheModule,
    preferencesModule,
    cryptoModule,
    sessionModule,
    domainModule,
    methodHandlerModule,
)

private fun declareSettingsModule(module: Module) {
    module.single<AuthConfig> {
        AuthConfig()
    }
}

private fun declareNetworkModule(module: Module) {
    // Registering the adapter makes every user of this shared Gson, including the Retrofit
    // converter, handle ByteArray through ByteArrayHexAdapter instead of Gson's default array of
    // numbers.
    module.single<Gson> {
        GsonBuilder()
            .registerTypeAdapter(
                ByteArray::class.java,
                ByteArrayHexAdapter(),
            )
            .create()
    }
    module.single<DeviceFingerprintProvider> {
        DeviceFingerprintProvider(
            get<SecureStorage>(),
            get<DispatcherManager>(),
        )
    }
    // The fingerprint is passed as a lambda, so it is read whenever the interceptor calls it
    // rather than fixed at creation. The interceptor gets its own new Crypto instance, not the
    // Crypto singleton.
    module.single<CryptoInterceptor> {
        val fingerprintProvider = get<DeviceFingerprintProvider>()
        CryptoInterceptor(
            Crypto(), get<Gson>()) { fingerprintProvider.getDeviceFingerprint() }
    }
    module.single<OkHttpClient> {
        OkHttpClient.Builder()
            .addInterceptor(get<CryptoInterceptor>())
            .build()
    }
    // Retrofit requires the AuthConfig base URL to be a valid HTTP URL ending in a slash;
    // otherwise baseUrl throws when this singleton is first resolved. All calls go through the
    // OkHttp client above and its CryptoInterceptor.
    module.single<Retrofit> {
        val authConfig = get<AuthConfig>()
        Retrofit.Builder()
            .baseUrl(authConfig.apiBaseUrl)
            .client(get<OkHttpClient>())
            .addConverterFactory(GsonConverterFactory.create(get<Gson>()))
            .build()
    }
    module.single<CryptoApi> {
        get<Retrofit>().create(CryptoApi::class.java)
    }
    module.single<SyncApi> {
        get<Retrofit>().create(SyncApi::class.java)
    }
    // The cleanup lambda runs on the shared DispatcherManager scope. DatastoreProvider is fetched
    // inside the lambda, not in this factory, because VaultRepositoryImpl depends on DatastoreApi,
    // which depends on this client; resolving it eagerly here would loop back into this
    // definition.
    module.single<SecurePassRetrofitApiClient> {
        val authConfig = get<AuthConfig>()
        val sessionRepository = get<DeviceStateStore>()
        val dispatcherManager = get<DispatcherManager>()
        SecurePassRetrofitApiClient(get<CryptoApi>(), get<Gson>(), authConfig.apiBaseUrl) {
            // Resets the session in the background, then closes the datastore provider
            dispatcherManager.scope.launch {
                // A failing reset is only logged, so the datastore provider is still closed
                // afterwards.
                try {
                    sessionRepository.reset()
                } catch (e: Exception) {
                    Logger.error(
                        "SecurePassRetrofitApiClient",
                        "Failed to cleanup",
                        e,
                    )
                }
                getKoin().get<DatastoreProvider>().close()
            }
        }
    }
    module.single<DatastoreApi> {
        DatastoreApiClient(get<SecurePassRetrofitApiClient>(), get<Gson>())
    }
    module.single<SecretApi> {
        SecretApiClient(get<SecurePassRetrofitApiClient>(), get<Gson>())
    }
}

private fun declareCryptoModule(module: Module) {
    module.single<SecureStorage> {
        // The cast assumes Koin was started with the Application as its Android context; any other
        // Context makes the first resolution throw ClassCastException.
        val application = androidContext() as Application
        EncryptedSecureStorage(application, get<AuthConfig>())
    }
}

private fun declarePreferencesModule(module: Module) {
    module.single<Crypto> {
        Crypto()
    }
}

private fun declareStorageModule(module: Module) {
    module.single<DispatcherManager> {
        val ioDispatcher = Dispatchers.IO
        val mainDispatcher = Dispatchers.Main
        val defaultDispatcher = Dispatchers.Default
        // The SupervisorJob keeps one failed child from cancelling the whole scope.
        // Dispatchers.Main makes launched coroutines, such as the session cleanup above, start on
        // the main thread unless they switch dispatcher.
        val coroutineScope = CoroutineScope(SupervisorJob().plus(Dispatchers.Main))
        DispatcherManager(defaultDispatcher, ioDispatcher, mainDispatcher, coroutineScope)
    }
}

private fun declareCacheModule(module: Module) {
    module.single<Cache> {
        // Room takes the shortest migration path, so a version-1 database upgrading to version 3
        // runs migration1To3 directly instead of migration1To2 followed by migration2To3. If no
        // path fits, the destructive fallback with dropAllTables set to true drops every table and
        // rebuilds the cache empty.
        Room.databaseBuilder(androidContext(), Cache::class.java, "cache-db")
            .addMigrations(
                migration1To2,
                migration1To3,
                migration2To3,
            )
            .fallbackToDestructiveMigration(true)
            .build()
    }
}

private fun declareDomainModule(module: Module) {
    module.single<PendingIntentFactory> {
        PendingIntentFactory()
    }
    module.single<NotificationDisplayer> {
        AutofillNotifier(get<AuthConfig>())
    }
    module.single<AutofillIntentFactory> {
        val application = androidContext() as Application
        AutofillIntentFactory(application)
    }
    module.single<DatasetFactory2> {
        DatasetFactory2(
            androidContext(),
            get<AuthConfig>(),
        )
    }
    module.single<DatasetFactory> {
        DatasetFactory(androidContext())
    }
    module.single<ParsedStructureManager> {
        ParsedStructureManagerImpl(
            get<Gson>(),
            get<DispatcherManager>(),
            get<SecureStorage>(),
        )
    }
    // Creating this factory pulls in the stores from sessionModule, so it also builds the Room
    // cache and secure storage if they do not exist yet.
    module.single<AutofillDatasetFactory> {
        AutofillDatasetFactory(
            get<DatasetFactory2>(),
            get<AutofillIntentFactory>(),
            get<AutofillStore>(),
            get<DeviceStateStore>(),
            get<FlagProvider>(),
            get<SelectorStore>(),
            get<DispatcherManager>(),
            get<AuthConfig>(),
        )
    }
    // Resolving DatastoreWriter here also pulls in the network stack. CapturedInfoRepositoryImpl
    // needs DatastoreProvider, which needs DatastoreApi and therefore Retrofit.
    module.single<AutofillHandler> {
        val autofillDatasetFactory = get<AutofillDatasetFactory>()
        val autofillIntentFactory = get<AutofillIntentFactory>()
        val deviceStateStore = get<DeviceStateStore>()
        val selectorStore = get<SelectorStore>()
        val datastoreWriter = get<DatastoreWriter>()
        val dispatcherManager = get<DispatcherManager>()
        val notificationDisplayer = get<NotificationDisplayer>()
        val pendingIntentFactory = get<PendingIntentFactory>()
        val parsedStructureManager = get<ParsedStructureManager>()
        AutofillHandler(
            autofillDatasetFactory,
            deviceStateStore,
            autofillIntentFactory,
            selectorStore,
            datastoreWriter,
            dispatcherManager,
            notificationDisplayer,
            pendingIntentFactory,
            parsedStructureManager,
        )
    }
}

/**
 * The three stores read the same Cache singleton, and AutofillStore and DeviceStateStore also
 * share one SecureStorage, so they all see one database.
 */
private fun declareSessionModule(module: Module) {
    module.single<AutofillStore> {
        NativeSecretRepositoryImpl(
            get<Gson>(),
            get<Cache>(),
            get<SecureStorage>(),
            get<Crypto>(),
            get<DispatcherManager>(),
        )
    }
    module.single<FlagProvider> {
        SubscriptionRepositoryImpl(get<SecureStorage>())
    }
    module.single<DeviceStateStore> {
        SessionRepositoryImpl(
            get<SecureStorage>(),
            get<Cache>(),
            get<DispatcherManager>(),
        )
    }
    module.single<SelectorStore> {
        SelectorRepositoryImpl(
            get<Cache>(),
            get<DispatcherManager>(),
        )
    }
    // VaultRepositoryImpl is the only repository here that needs DatastoreApi. It is also the
    // instance that the API client's cleanup lambda closes.
    module.single<DatastoreProvider> {
        VaultRepositoryImpl(
            get<Gson>(),
            get<Crypto>(),
            get<SecureStorage>(),
            get<DatastoreApi>(),
            get<DispatcherManager>(),
        )
    }
    module.single<AutofillRecordFactory> {
        SecretRepositoryImpl(
            get<SecretApi>(),
            get<Crypto>(),
            get<Gson>(),
            get<SecureStorage>(),
            get<DispatcherManager>(),
        )
    }
    // CapturedInfoRepositoryImpl sits on top of the vault, secret and native-secret repositories
    // and ParsedStructureManager. Any of these that do not exist yet are created when
    // DatastoreWriter is first resolved.
    module.single<DatastoreWriter> {
        CapturedInfoRepositoryImpl(
            get<DatastoreProvider>(),
            get<AutofillRecordFactory>(),
            get<AutofillStore>(),
            get<ParsedStructureManager>(),
        )
    }
}

private fun declareMethodHandlerModule(module: Module) {
    // The named qualifiers keep the five MethodHandler definitions apart. Without them all five
    // would share one type key and clash.
    module.single<MethodHandler>(named("autofill_method_handler")) {
        CacheAutofillHandler(
            get<DatasetFactory>(),
            get<SelectorStore>(),
            get<DispatcherManager>(),
            get<ParsedStructureManager>(),
        )
    }
    module.single<MethodHandler>(named("cache_method_handler")) {
        CacheMethodHandler(
            get<AutofillStore>(),
            get<SelectorStore>(),
            get<DispatcherManager>(),
        )
    }
    module.single<MethodHandler>(named("crypto_method_handler")) {
        CryptoMethodHandler(
            get<Crypto>(),
            get<DispatcherManager>(),
        )
    }
    module.single<MethodHandler>(named("settings_method_handler")) {
        SettingsMethodHandler(get<DispatcherManager>())
    }
    module.single<MethodHandler>(named("rating_method_handler")) {
        RateUsMethodHandler()
    }
    // Handlers are fetched by the same qualifier strings used above, so renaming only one side
    // fails at resolution. They are passed in the order autofill, cache, crypto, settings, rating,
    // together with the shared ParsedStructureManager.
    module.single<AutofillMethodChannel> {
        AutofillMethodChannel(
            listOf<MethodHandler>(
                get<MethodHandler>(named("autofill_method_handler")),
                get<MethodHandler>(named("cache_method_handler")),
                get<MethodHandler>(named("crypto_method_handler")),
                get<MethodHandler>(named("settings_method_handler")),
                get<MethodHandler>(named("rating_method_handler")),
            ),
            get<ParsedStructureManager>(),
        )
    }
}
