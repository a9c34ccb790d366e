/*
 * The token a logged-in session offers: the account's user token, or, with JWT sign-in, its
 * access token.
 */
package com.lantavia.evrovio.sdk.internals

sealed class Credentials {
    data class UserToken(val token: String) : Credentials()

    data class AccessToken(val token: String) : Credentials()
}
