/*
 * Starts the Koin dependency graph once per process: start checks for an existing global Koin
 * instance and either loads the app modules into it or starts a new one, which configureKoin sets
 * up with the Android context and the same module list.
 */
package app.koin

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin

/**
 * Entry point for starting the Koin DI graph.
 */
object KoinBootstrap {

    fun start(context: Context) {
        // A repeated call never starts a second Koin instance; it only loads the modules again
        // into the running one.
        if (GlobalContext.getOrNull() != null) {
            // Already started — load the app modules into the running Koin instance
            loadKoinModules(allModules)
            return
        }

        startKoin { configureKoin(context, this) }
    }

    /**
     * Configures the Koin application with the Android context and the app modules.
     */
    private fun configureKoin(context: Context, koinApp: KoinApplication) {
        // Register Android context and start with all modules
        koinApp.androidContext(context)
        koinApp.modules(allModules)
    }
}
