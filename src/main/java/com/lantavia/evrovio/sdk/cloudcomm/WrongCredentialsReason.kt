/*
 * Why the cloud stopped accepting the session's credentials, as the InvalidCredentials event
 * names it.
 */
package com.lantavia.evrovio.sdk.cloudcomm

enum class WrongCredentialsReason {
    LOGOUT,
    INVALID_JWT_TOKEN,
    EULA_BROKEN,
    BLACKLISTED_TOKEN,
    NO_JWT_ACCESS_TOKEN,
    INVALIDATE_MANY,
    INVALID_TOKENS,
    DEVICE_REMOVED,
    MEMBER_LEFT_GROUP,
    MEMBER_REMOVED,
    ACCOUNT_DELETED
}
