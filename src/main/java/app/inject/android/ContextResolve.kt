/*
 * Looks up the Context definition and rethrows a NoDefinitionFoundException as
 * MissingAndroidContextException, with a message that points callers to androidContext().
 */
package app.inject.android

import android.content.Context
import org.koin.android.error.MissingAndroidContextException
import org.koin.core.error.NoDefinitionFoundException
import org.koin.core.scope.Scope

/**
 * Get the Context instance
 */
inline fun Scope.resolveContext(): Context {
    return try {
        get(Context::class, null, null)
    } catch (e: NoDefinitionFoundException) {
        throw MissingAndroidContextException("Can't resolve Context instance. Please use androidContext() function in your KoinApplication configuration.")
    }
}
