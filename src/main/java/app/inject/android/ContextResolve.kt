/*
 * Looks up the Context definition and rethrows a NoDefinitionFoundException as a_2, with a message
 * that points callers to androidContext().
 */
package app.inject.android

import aa0.b_2
import android.content.Context
import j90.a_2
import org.koin.core.error.NoDefinitionFoundException

/**
 * Get the Context instance
 */
inline fun b_2.resolveContext(): Context {
    return try {
        e(Context::class, null, null)
    } catch (e: NoDefinitionFoundException) {
        throw a_2("Can't resolve Context instance. Please use androidContext() function in your KoinApplication configuration.")
    }
}
