/*
 * Turns login, logout and session-check method names, including partner and Google sign-in, into
 * constants, falling back to NOT_SUPPORTED when no name matches.
 */
package com.lantavia.evrovio.model.method.commands

enum class LoginMethods(val methodName:String) {
    AUTO_LOGIN("autoLogin"),
    LOGIN("login"),
    LOGOUT("logout"),
    IS_LOGGED_IN("isLoggedIn"),
    PARTNER_SSO_LOGIN("partnerSsoLogin"),
    PARTNER_TOKEN_LOGIN("partnerTokenLogin"),
    GOOGLE_LOGIN("googleLogin"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * The comparison is exact, so "Login" does not match "login".
         */
        fun fromString(methodName: String?) = entries.find { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
