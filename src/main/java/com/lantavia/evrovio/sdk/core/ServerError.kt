/*
 * Errors answered by the cloud (or by the missing connection to it), carried by
 * EvroVioResponseError.Server. Each has a code (null when the cloud gave none) and a message.
 */
package com.lantavia.evrovio.sdk.core

sealed class ServerError(val code: Int?, val message: String) : EvroVioError() {
    object NoSubscription : ServerError(2002, "No subscription")
    object NoAvailableSlots : ServerError(2003, "No available slots")
    object DuplicatedSubscriptionCheck : ServerError(2005, "Duplicated subscription check")
    object WrongCredentials : ServerError(null, "Wrong credentials")
    object NoInternet : ServerError(null, "No internet connection")
    class Other(code: Int, message: String) : ServerError(code, message)

    override fun toString(): String = "${javaClass.simpleName}(code=$code, message=$message)"

    companion object {
        val unknownError: ServerError = Other(-1, "Unknown error")
    }
}
