/*
 * Mutable settings holder for the SDK. Every property starts as null or false except
 * authenticationMode, which starts as DEFAULT_AUTHENTICATION_MODE. Callers assign the fields
 * directly.
 */
package com.lantavia.evrovio.sdk.core

import app.settings.ServerEnvironment
import com.bd.android.shared.crash.ICrashReporter

class EvroVioConfig {

    companion object {
        const val DEFAULT_NOTIFICATION_ID = 9999
    }

    var foregroundNotification: EvroVioForegroundNotification? = null
    var isStaging: Boolean = false
    var authenticationMode: AuthenticationMode = DEFAULT_AUTHENTICATION_MODE
    var serverEnvironment: ServerEnvironment? = null
    var crashReporter: ICrashReporter? = null
    var partnerConfiguration: PartnerConfiguration? = null

    data class PartnerConfiguration(
        val loginType: String
    )
}
