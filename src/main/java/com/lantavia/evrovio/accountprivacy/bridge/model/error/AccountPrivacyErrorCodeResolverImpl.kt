/*
 * Turns a response error into an AccountPrivacyErrorType. Only a feature error that carries an
 * AccountPrivacyError gets a type: each known error maps to one type, and every Unknown variant
 * maps to UNKNOWN_ERROR. Every other error gives null, which the caller receives.
 */
package com.lantavia.evrovio.accountprivacy.bridge.model.error

import com.lantavia.accountprivacy.sdk.commands.AccountPrivacyError
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AccountPrivacyErrorCodeResolver
import com.lantavia.evrovio.model.error.AccountPrivacyErrorType
import com.lantavia.evrovio.model.error.AccountPrivacyErrorType.*
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

internal class AccountPrivacyErrorCodeResolverImpl : AccountPrivacyErrorCodeResolver {
    override fun getErrorType(error: EvroVioResponseError<*>): AccountPrivacyErrorType? {
        // Both checks are required. A non-feature error, or a feature error that carries some
        // other error payload, skips the mapping and falls through to null.
        if (error is EvroVioResponseError.Feature<*> && error.error is AccountPrivacyError) {
            // The when has no else branch, so it compiles only while these cases cover every
            // AccountPrivacyError. A newly added error therefore fails the build until it is
            // mapped here.
            return when (val marketAdsError = error.error as AccountPrivacyError) {
                AccountPrivacyError.DuplicateEmail -> DUPLICATE_EMAIL
                AccountPrivacyError.EmailBanned -> ADD_BANNED_EMAIL
                AccountPrivacyError.EmailNotFound -> EMAIL_NOT_FOUND
                AccountPrivacyError.ForeverLimitReached -> ADD_EMAILS_ALL_TIME_LIMIT_REACHED
                AccountPrivacyError.InvalidCode -> INVALID_CODE
                AccountPrivacyError.InvalidPair -> INVALID_PAIR
                AccountPrivacyError.InvalidParameterEmail -> INVALID_EMAIL
                AccountPrivacyError.ValidateLimitReached -> VALIDATE_LIMIT_REACHED
                AccountPrivacyError.AccountLimitReached -> ADD_EMAIL_LIMIT_REACHED
                AccountPrivacyError.ResendLimitReached -> RESEND_LIMIT_REACHED
                is AccountPrivacyError.Unknown -> UNKNOWN_ERROR
            }
        }

        // Reached only when the error is not a feature error holding an AccountPrivacyError.
        return null
    }

}
