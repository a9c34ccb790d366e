/*
 * Prepares the SecurePass module. It makes sure dependency injection is running, sets the
 * analytics callback, and passes the storage file name, the app name and the optional host, URL,
 * length, attempt and timeout settings to the AuthConfig in the global Koin context.
 * KoinBootstrap.start receives the given context only when no AuthConfig can be resolved yet.
 */
package app.securepass.init

import android.content.Context
import android.util.Log
import analytics.EventTracker
import app.koin.KoinBootstrap
import auth.AuthConfig
import org.koin.core.context.GlobalContext

class SecurePassInitializer {
    fun initialize(
        applicationContext: Context,
        secureStorageFileName: String,
        appName: String,
        loginHost: String? = null,
        apiBaseUrl: String? = null,
        minLength: Int? = null,
        maxLength: Int? = null,
        attemptLimit: Int? = null,
        timeoutSeconds: Int? = null,
        trackEventCallback: (String, String, Map<String, Any?>?, Boolean) -> Boolean,
    ) {
        val TAG = "SecurePassInitManager"
        Log.d(TAG, "Starting init")
        var authConfig = GlobalContext.getOrNull()?.get<AuthConfig>()
        if (authConfig == null) {
            // Koin is not started yet: bootstrap it and look the config up again
            KoinBootstrap.start(applicationContext)
            authConfig = GlobalContext.getOrNull()?.get<AuthConfig>()
        }
        // The event callback is set whether or not an AuthConfig was found.
        EventTracker.configure(trackEventCallback = trackEventCallback)
        // If the retry still finds no AuthConfig, the settings are dropped without error. Null
        // optional values are passed on unchanged.
        authConfig?.configure(
            secureStorageFileName,
            appName,
            loginHost,
            apiBaseUrl,
            minLength,
            maxLength,
            attemptLimit,
            timeoutSeconds,
        )
        Log.d(TAG, "Init done")
    }
}
