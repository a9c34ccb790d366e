/*
 * Closed set of failures that web protection commands report through the shared EvroVioError base.
 * Each case is a singleton object without data, so callers compare by identity or in an exhaustive
 * when.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

/**
 * Being sealed and internal, its cases cannot be extended from other modules, and a when that
 * covers every object needs no else branch.
 */
sealed class FentaRelError : EvroVioError() {
    object EmptyList : FentaRelError()
    object InvalidCountLimit : FentaRelError()
    object AnotherVPNProfileActive : FentaRelError()
    object VpnLockdownActive : FentaRelError()
    object AlreadyStarted : FentaRelError()
    object AlreadyStopped : FentaRelError()
    object Unknown : FentaRelError()
    object NoVpnPermission : FentaRelError()
    object StartingInProgress : FentaRelError()
    object StoppingInProgress : FentaRelError()
    object AlreadyInstalled : FentaRelError()
    object PausingInProgress : FentaRelError()
    object InvalidPauseTimeout : FentaRelError()
}
