/*
 * Gives implementers a koin property that is looked up from the platform default context on every
 * access.
 */
package app.koin.support

import app.di.KoinApplication
import platform.KoinPlatformTools

public interface KoinComponent {

    public val koin: KoinApplication get() = KoinPlatformTools.defaultContext().get()
}
