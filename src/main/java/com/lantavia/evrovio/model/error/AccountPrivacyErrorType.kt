/*
 * The account privacy error codes answered on the channel, one per AccountPrivacyError (see
 * AccountPrivacyErrorCodeResolverImpl).
 */
package com.lantavia.evrovio.model.error

enum class AccountPrivacyErrorType(val code: String) {
    DUPLICATE_EMAIL("DUPLICATE_EMAIL"),
    ADD_BANNED_EMAIL("ADD_BANNED_EMAIL"),
    EMAIL_NOT_FOUND("EMAIL_NOT_FOUND"),
    ADD_EMAILS_ALL_TIME_LIMIT_REACHED("ADD_EMAILS_ALL_TIME_LIMIT_REACHED"),
    INVALID_CODE("INVALID_CODE"),
    INVALID_PAIR("INVALID_PAIR"),
    INVALID_EMAIL("INVALID_EMAIL"),
    VALIDATE_LIMIT_REACHED("VALIDATE_LIMIT_REACHED"),
    ADD_EMAIL_LIMIT_REACHED("ADD_EMAIL_LIMIT_REACHED"),
    RESEND_LIMIT_REACHED("RESEND_LIMIT_REACHED"),
    UNKNOWN_ERROR("UNKNOWN_ERROR")
}
