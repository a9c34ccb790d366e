/*
 * Failures that account privacy commands report through the shared EvroVioError base. The cloud
 * (connect/overflow) answers each with its JSON-RPC error code; any other code is Unknown.
 */
package com.lantavia.accountprivacy.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

sealed class AccountPrivacyError : EvroVioError() {
    object InvalidParameterEmail : AccountPrivacyError()
    object DuplicateEmail : AccountPrivacyError()
    object EmailNotFound : AccountPrivacyError()
    object InvalidCode : AccountPrivacyError()
    object InvalidPair : AccountPrivacyError()
    object AccountLimitReached : AccountPrivacyError()
    object ForeverLimitReached : AccountPrivacyError()
    object ValidateLimitReached : AccountPrivacyError()
    object ResendLimitReached : AccountPrivacyError()
    object EmailBanned : AccountPrivacyError()
    data class Unknown(val code: Int) : AccountPrivacyError()

    companion object {
        /** The connect/overflow error code of each known error. */
        val cloudCodes: Map<Int, AccountPrivacyError> = mapOf(
            1001 to InvalidParameterEmail,
            1002 to DuplicateEmail,
            1003 to EmailNotFound,
            1004 to InvalidCode,
            1005 to InvalidPair,
            1006 to AccountLimitReached,
            1007 to ForeverLimitReached,
            1008 to ValidateLimitReached,
            1009 to ResendLimitReached,
            1010 to EmailBanned
        )

        fun fromCode(code: Int): AccountPrivacyError = cloudCodes[code] ?: Unknown(code)
    }
}
