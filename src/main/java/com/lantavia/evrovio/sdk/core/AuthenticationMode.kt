/*
 * Enumerates the three authentication modes that the JWT helper properties check.
 */
package com.lantavia.evrovio.sdk.core

enum class AuthenticationMode {
    NIMBUS_TOKEN,
    JWT,
    REMOTE
}
