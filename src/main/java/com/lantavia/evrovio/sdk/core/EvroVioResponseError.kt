/*
 * Why a command failed: a feature error of the command's own type E, a ServerError, an HTTP
 * status, no logged-in user, or a missing or invalid configuration value (named by parameter).
 * Every case has a message for logs and for the Dart side.
 */
package com.lantavia.evrovio.sdk.core

sealed class EvroVioResponseError<out E : EvroVioError>(val message: String) {

    data class Feature<out E : EvroVioError>(val error: E) :
        EvroVioResponseError<E>("Feature error: ${error::class.java.simpleName}")

    data class Server(val error: ServerError) : EvroVioResponseError<Nothing>(error.message)

    data class Http(val code: Int) : EvroVioResponseError<Nothing>("HTTP error: $code")

    object NotLoggedIn : EvroVioResponseError<Nothing>("Not logged in")

    sealed class InvalidConfiguration(val parameter: String) :
        EvroVioResponseError<Nothing>("Invalid configuration: $parameter") {
        object AppId : InvalidConfiguration("appId")
        object PartnerId : InvalidConfiguration("partnerId")
        object SenderId : InvalidConfiguration("senderId")
        object NimbusClientId : InvalidConfiguration("nimbusClientId")
        object InvalidURL : InvalidConfiguration("url")
        object Builder : InvalidConfiguration("builder")
        object MissingConfiguration : InvalidConfiguration("module")
    }

    override fun toString(): String = "${javaClass.simpleName}: $message"
}
