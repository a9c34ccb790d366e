/*
 * Gives implementers a koin property that is looked up from the platform default context on every
 * access.
 */
package app.koin.support

import org.koin.core.Koin
import org.koin.mp.KoinPlatformTools

public interface KoinComponent {

    public val koin: Koin get() = KoinPlatformTools.defaultContext().get()
}
