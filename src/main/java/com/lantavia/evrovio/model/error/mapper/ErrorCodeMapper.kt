/*
 * Turns an SDK error, or a bare status code from the subscription calls, into the code string a
 * channel method answers with in result.error. A feature error with no resolver to name it
 * counts as unknown.
 */
package com.lantavia.evrovio.model.error.mapper

import com.lantavia.evrovio.model.error.EvrovioCommonErrorType
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.ServerError

/**
 * A status code from trial/redeem/check: HTTP codes give HTTP, the subscription statuses give
 * their server error's code.
 */
fun Int.getCode(): String =
    if (EvroVioError.isHttpErrorCode(this)) EvrovioCommonErrorType.HTTP.code
    else EvroVioError.getServerError(this).getCode()

/**
 * errorCodeResolver is null for the common methods, which have no feature errors of their own.
 */
fun EvroVioResponseError<*>.getCode(errorCodeResolver: Nothing?): String =
    when (this) {
        is EvroVioResponseError.Http -> EvrovioCommonErrorType.HTTP.code
        is EvroVioResponseError.Server -> error.getCode()
        is EvroVioResponseError.NotLoggedIn -> EvrovioCommonErrorType.NOT_LOGGED_IN.code
        is EvroVioResponseError.InvalidConfiguration -> EvrovioCommonErrorType.INVALID_CONFIGURATION.code
        is EvroVioResponseError.Feature<*> -> EvrovioCommonErrorType.UNKNOWN_ERROR.code
    }

private fun ServerError.getCode(): String =
    when (this) {
        ServerError.NoSubscription -> EvrovioCommonErrorType.NO_SUBSCRIPTION.code
        ServerError.NoAvailableSlots -> EvrovioCommonErrorType.NO_AVAILABLE_SLOTS.code
        ServerError.DuplicatedSubscriptionCheck -> EvrovioCommonErrorType.DUPLICATED_SUBSCRIPTION_CHECK.code
        ServerError.WrongCredentials -> EvrovioCommonErrorType.WRONG_CREDENTIALS.code
        ServerError.NoInternet -> EvrovioCommonErrorType.NO_INTERNET.code
        is ServerError.Other -> EvrovioCommonErrorType.SERVER.code
    }
