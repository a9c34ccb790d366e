/*
 * Declares an Android Context as a singleton in a new module added to the receiver, and returns
 * the receiver so configuration calls can chain. The module list holds one module whose lambda
 * calls defineContext. That function picks the bound type: an Application is declared under
 * Application and also under Context, while any other Context is declared under Context alone.
 */
package app.inject.android

import android.app.Application
import android.content.Context

/**
 * Declares the given Android `Context` as a singleton definition in a module loaded into this application.
 */
fun o90.b_2.declareAndroidContext(
    androidContext: Context,
): o90.b_2 {
    // The init message is built only when the compared value is INFO or lower.
    if (b().f().d() <= u90.b_2.INFO) {
        b().f()
            .e("[init] declare Android Context")
    }

    o90.a_2.k(
        b(),
        listOf(
            ca0.b_2.b(false, {
                defineContext(androidContext, it)
            }, 1, null)
        ),
        false,
        false,
        6,
        null
    )
    return this
}


private fun defineContext(_androidContext: Context, module: v90.a_2) {
    // Binding the Application under Context as well lets a lookup by either class reach the same
    // instance.
    if (_androidContext is Application) {
        // singleton of the Application, additionally bound to Context
        val definition = r90.b_2<Application>(
            y90.d_2.e.a(),
            Application::class,
            null,
            { _, _ -> _androidContext as Application },
            r90.d_2.Singleton,
            emptyList()
        )
        val factory = t90.g_2(definition)
        module.f(factory)
        if (module.e()) module.g(factory)
        // Adds Context as a second type for the Application definition.
        ca0.a_2.a(r90.e_2(module, factory), Context::class)
    } else {
        // singleton of the plain Context
        val definition = r90.b_2<Context>(
            y90.d_2.e.a(),
            Context::class,
            null,
            { _, _ -> _androidContext },
            r90.d_2.Singleton,
            emptyList()
        )
        val factory = t90.g_2(definition)
        module.f(factory)
        if (module.e()) module.g(factory)
        r90.e_2(module, factory)
    }
}
