/*
 * Sends an exception to the EvroVio crash reporter after logging three location permission states
 * and optional extra context, so those lines come before the report. Without a config or reporter
 * it returns without logging anything.
 */
package app.evrovio.crashlog

import com.bd.android.shared.permission.PermissionUtils
import com.lantavia.evrovio.sdk.core.EvroVioProvider

internal object CrashLogger {
    fun reportException(exception: Exception, extraContextLog: String? = null) {
        val config = EvroVioProvider.config ?: return
        val reporter = config.crashReporter ?: return
        val ctx = EvroVioProvider.context
        reporter.log("Foreground location permission: ${PermissionUtils.hasForegroundLocationPermission(ctx)}")
        reporter.log("Location capability permission: ${PermissionUtils.hasLocationServices(ctx)}")
        reporter.log("Background location permission: ${PermissionUtils.hasBackgroundLocationPermission(ctx)}")
        if (extraContextLog != null) {
            reporter.log(extraContextLog)
        }
        reporter.report(exception)
    }
}
