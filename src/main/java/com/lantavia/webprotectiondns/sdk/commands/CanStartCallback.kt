/*
 * Turns a Unit-or-error response into a Boolean for a suspended caller: Success resumes the
 * waiting continuation with true, Error with false.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CanStartCallback(val continuation: Continuation<Boolean>)
                : (EvroVioResponse<Unit, FentaRelError>) -> Unit {
    override fun invoke(it: EvroVioResponse<Unit, FentaRelError>) {
        val response = when (it) {
            is EvroVioResponse.Success -> true
            is EvroVioResponse.Error -> false
        }
        // A continuation may be resumed only once, so each instance must be invoked at most once.
        continuation.resume(response)
    }
}
