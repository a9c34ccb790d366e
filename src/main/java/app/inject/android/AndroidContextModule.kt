/*
 * Declares an Android Context as a singleton in a new module added to the receiver, and returns
 * the receiver so configuration calls can chain. The module list holds one module whose lambda
 * calls defineContext. That function picks the bound type: an Application is declared under
 * Application and also under Context, while any other Context is declared under Context alone.
 */
package app.inject.android

import android.app.Application
import android.content.Context
import org.koin.core.KoinApplication
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Declares the given Android `Context` as a singleton definition in a module loaded into this application.
 */
@OptIn(KoinInternalApi::class)
fun KoinApplication.declareAndroidContext(
    androidContext: Context,
): KoinApplication {
    // The init message is built only when the compared value is INFO or lower.
    if (koin.logger.level <= Level.INFO) {
        koin.logger
            .info("[init] declare Android Context")
    }

    koin.loadModules(
        listOf(
            module {
                defineContext(androidContext, this)
            }
        )
    )
    return this
}


private fun defineContext(_androidContext: Context, module: Module) {
    // Binding the Application under Context as well lets a lookup by either class reach the same
    // instance.
    if (_androidContext is Application) {
        // singleton of the Application, additionally bound to Context
        module.single<Application> { _androidContext as Application } bind Context::class
    } else {
        // singleton of the plain Context
        module.single<Context> { _androidContext }
    }
}
