/*
 * Turns a response error into the code answered on the channel: a feature's resolver names its
 * own errors (null resolver or an error it does not know: none), every other error gets its
 * EvrovioCommonErrorType code.
 */
package com.lantavia.evrovio.model.error.mapper

import com.lantavia.evrovio.bridge.sdkmodules.model.error.AccountPrivacyErrorCodeResolver
import com.lantavia.evrovio.model.error.EvrovioCommonErrorType
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.ServerError

fun EvroVioResponseError<*>.getCode(errorCodeResolver: Any?): String {
    val featureCode = when (errorCodeResolver) {
        is AccountPrivacyErrorCodeResolver -> errorCodeResolver.getErrorType(this)?.code
        else -> null
    }
    return featureCode ?: when (this) {
        is EvroVioResponseError.Http -> EvrovioCommonErrorType.HTTP.code
        is EvroVioResponseError.NotLoggedIn -> EvrovioCommonErrorType.NOT_LOGGED_IN.code
        is EvroVioResponseError.InvalidConfiguration -> EvrovioCommonErrorType.INVALID_CONFIGURATION.code
        is EvroVioResponseError.Server -> when (error) {
            ServerError.NoSubscription -> EvrovioCommonErrorType.NO_SUBSCRIPTION.code
            ServerError.NoInternet -> EvrovioCommonErrorType.NO_INTERNET.code
            else -> EvrovioCommonErrorType.SERVER_ERROR.code
        }
        else -> EvrovioCommonErrorType.UNKNOWN_ERROR.code
    }
}

/** The same code, for callers that pass the error as an argument. */
@JvmName("getCodeOf")
fun getCode(error: EvroVioResponseError<*>, errorCodeResolver: Any?): String = error.getCode(errorCodeResolver)

/**
 * A status code from the subscription calls (trial, redeem): HTTP codes give HTTP, the
 * subscription statuses the server error they name.
 */
fun Int.getCode(): String =
    if (EvroVioError.isHttpErrorCode(this)) EvrovioCommonErrorType.HTTP.code
    else EvroVioResponseError.Server(EvroVioError.getServerError(this)).getCode(null)
