/*
 * The result every SDK call hands its callback: Success with the response, or Error with an
 * EvroVioResponseError whose feature errors are of type E. wrapFullError makes the Error for a
 * feature error.
 */
package com.lantavia.evrovio.sdk.core

import logging.Logger

sealed class EvroVioResponse<out T, out E : EvroVioError> {

    data class Success<out T>(val response: T) : EvroVioResponse<T, Nothing>()

    data class Error<out E : EvroVioError>(val error: EvroVioResponseError<E>) : EvroVioResponse<Nothing, E>()

    val isSuccess: Boolean
        get() = this is Success

    val isError: Boolean
        get() = this is Error

    fun log() {
        Logger.log(toString())
    }
}

/** An Error response carrying the feature error [error]. */
fun <E : EvroVioError> wrapFullError(error: E): EvroVioResponse<Nothing, E> =
    EvroVioResponse.Error(EvroVioResponseError.Feature(error))
