/*
 * How a token login came about, sent to the cloud as the login type of the token exchange.
 */
package com.lantavia.evrovio.sdk.cloudcomm

enum class LoginType(val value: String) {
    AUTOLOGIN("autologin"),
    NATIVE("native")
}
