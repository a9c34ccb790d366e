/*
 * Exposes a PKCE code pair and a way to clear it, both handed to PkceHelper.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import connect.login.PkceHelper
import java.security.NoSuchAlgorithmException

object PKCE {
    /**
     * The getter calls PkceHelper on every read and may throw NoSuchAlgorithmException.
     */
    val pair: Pair<String, String>
        @Throws(NoSuchAlgorithmException::class)
        get() = PkceHelper.getCodePair()

    fun reset() {
        PkceHelper.clearCodes()
    }
}
