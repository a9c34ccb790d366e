/*
 * Base of every error an SDK command reports inside EvroVioResponseError.Feature (FentaRelError,
 * ...) and of ServerError. The companion sorts a failed cloud answer: an HTTP status outside 2xx
 * is an HTTP error, and any other code becomes a ServerError.
 */
package com.lantavia.evrovio.sdk.core

abstract class EvroVioError {

    companion object {
        fun isHttpErrorCode(code: Int): Boolean = code in 100..599 && code !in 200..299

        /**
         * The subscription statuses 2002, 2003 and 2005 map to their own errors; any other code
         * becomes ServerError.Other with the given message.
         */
        fun getServerError(code: Int, message: String? = null): ServerError =
            when (code) {
                2002 -> ServerError.NoSubscription
                2003 -> ServerError.NoAvailableSlots
                2005 -> ServerError.DuplicatedSubscriptionCheck
                else -> ServerError.Other(code, message ?: "Server error $code")
            }
    }
}
