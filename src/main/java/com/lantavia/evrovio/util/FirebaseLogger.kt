/*
 * Breadcrumbs and non-fatal errors of the plugin, handed to the crash reporter the app set in its
 * EvroVio configuration (nothing is sent before one is set).
 */
package com.lantavia.evrovio.util

import com.bd.android.shared.SharedUtils

object FirebaseLogger {

    @JvmStatic
    fun log(message: String) {
        SharedUtils.getCrashReporter()?.log(message)
    }

    @JvmStatic
    fun trackNonFatal(throwable: Throwable) {
        SharedUtils.getCrashReporter()?.report(throwable)
    }
}
