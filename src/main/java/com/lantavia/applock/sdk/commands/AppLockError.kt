/*
 * Errors the app lock commands report inside EvroVioResponseError.Feature.
 */
package com.lantavia.applock.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

sealed class AppLockError : EvroVioError() {
    object InvalidPin : AppLockError()
    object PinNotSet : AppLockError()
    object InvalidPackageName : AppLockError()
    object NoWifiConnection : AppLockError()
    object InvalidFileName : AppLockError()
}
