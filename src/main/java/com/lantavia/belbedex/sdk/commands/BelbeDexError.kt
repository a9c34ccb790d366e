/*
 * Feature errors of chat protection.
 */
package com.lantavia.belbedex.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

sealed class BelbeDexError : EvroVioError() {
    /** An allow or block request came with an empty URL. */
    object EmptyUrl : BelbeDexError()
}
