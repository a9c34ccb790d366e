/*
 * Error codes answered on the channel for an EvroVioResponseError: a feature error gives its class
 * name, a server error its server code, an HTTP error its status, any other error its own class
 * name. The resolver each repository passes along is its SDK's ErrorCodeResolver; the code is
 * worked out from the error alone.
 */
package com.lantavia.evrovio.model.error.mapper

import com.lantavia.evrovio.sdk.core.EvroVioResponseError

fun getCode(error: EvroVioResponseError<*>, resolver: Any?): String = error.getCode(resolver)

@JvmName("getCodeOfError")
fun EvroVioResponseError<*>.getCode(resolver: Any?): String = when (this) {
    is EvroVioResponseError.Feature -> error::class.java.simpleName
    is EvroVioResponseError.Server -> error.code?.toString() ?: error::class.java.simpleName
    is EvroVioResponseError.Http -> code.toString()
    else -> javaClass.simpleName
}
