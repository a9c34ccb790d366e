// Stand-in for koin-android's androidContext (AAR, not on the class path): the Android Context (and the
// Application, when it is one) as Koin definitions, on koin-core-jvm.
package org.koin.android.ext.koin

import android.app.Application
import android.content.Context
import org.koin.core.KoinApplication
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

fun KoinApplication.androidContext(androidContext: Context): KoinApplication {
    koin.loadModules(listOf(module {
        if (androidContext is Application) {
            single<Application> { androidContext } bind Context::class
        } else {
            single<Context> { androidContext }
        }
    }))
    return this
}

fun Scope.androidContext(): Context = get()
