/*
 * Resolves Koin dependencies through static helpers that Java can call. resolve takes the global
 * Koin instance from the default platform context and asks it for the Kotlin class, with an
 * optional qualifier and parameter factory. lazyResolve defers that same lookup.
 */
package app.di.locator

import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

object InjectionHelper {

    @JvmStatic
    fun <T : Any?> resolve(
        clazz: Class<*>,
        qualifier: Qualifier?,
        parameters: (() -> ParametersHolder)?
    ): T {
        return getKoin().get(clazz.kotlin, qualifier, parameters)
    }

    @JvmStatic
    fun getKoin(): Koin = KoinPlatformTools.defaultContext().get()

    // Resolves the dependency on first access, synchronized across threads.
    @JvmStatic
    fun <T : Any?> lazyResolve(
        clazz: Class<*>,
        qualifier: Qualifier? = null,
        parameters: (() -> ParametersHolder)? = null
    ): Lazy<T> = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        resolve<T>(clazz, qualifier, parameters)
    }

}
