/*
 * Small helpers shared by the Bitdefender-side libraries: the app's crash reporter, HTTP status
 * checks, toasts and app names.
 */
package com.bd.android.shared

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.bd.android.shared.crash.ICrashReporter
import com.lantavia.evrovio.sdk.core.EvroVioProvider

object SharedUtils {

    /**
     * The crash reporter the app set in its EvroVio configuration, or null before that.
     */
    @JvmStatic
    fun getCrashReporter(): ICrashReporter? = EvroVioProvider.config?.crashReporter

    /**
     * True for 200 through 299.
     */
    @JvmStatic
    fun isHttpCodeSuccess(code: Int): Boolean = code in 200..299

    /**
     * Shows text on the main thread, long or short; a debugOnly toast shows only in a debug build
     * or while verbose logging is on.
     */
    @JvmStatic
    fun makeToast(context: Context, text: String, longDuration: Boolean, debugOnly: Boolean) {
        if (debugOnly && !BDUtils.DEBUG && !BDUtils.isVerboseLoggingEnabled()) return
        val appContext = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(appContext, text, if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun makeToastDebug(context: Context, text: String) {
        makeToast(context, text, true, true)
    }

    /**
     * The label of an installed package, or the package name itself when it has none.
     */
    @JvmStatic
    fun getAppNameFromPackage(context: Context, packageName: String): String {
        val pm = context.packageManager
        return try {
            pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            packageName
        }
    }
}
