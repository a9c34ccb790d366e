/*
 * Errors the app anomaly commands report inside EvroVioResponseError.Feature.
 */
package com.lantavia.appanomaly.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

sealed class AppAnomalyError : EvroVioError() {
    object InvalidPackageName : AppAnomalyError()
    object NotStarted : AppAnomalyError()
}
