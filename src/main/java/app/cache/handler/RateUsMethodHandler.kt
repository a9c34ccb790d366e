/*
 * Opens the app's own store listing when the "rate_us" channel method arrives. The handler needs a
 * live activity. It builds a market-scheme view intent for the activity's package name, and if no
 * app can take that intent, it retries with the web listing for the same package. A successful
 * launch on either path reports true; otherwise an error is reported.
 */
package app.cache.handler

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.net.toUri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class RateUsMethodHandler : MethodHandler {
    companion object {
        private const val RATE_US = "rate_us"
    }

    override fun getMethodNames(): Set<String> = setOf(RATE_US)

    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        context: Context,
        callback: (() -> Unit)?
    ) {
        when (call.method) {
            RATE_US -> openStore(activity, result)
            else -> result.notImplemented()
        }
    }

    private fun openStore(activity: Activity?, result: MethodChannel.Result) {
        // Starting an activity needs a live Activity, so a null one ends the call with the
        // NO_ACTIVITY error.
        if (activity == null) {
            result.error("NO_ACTIVITY", "Activity not available", null)
            return
        }

        val appPackageName = activity.packageName
        val marketIntent = Intent(
            Intent.ACTION_VIEW, "market://details?id=$appPackageName".toUri()
        ).apply {
            // These flags open the store screen in a separate document task, a new one on each
            // call. The screen is also kept out of the back stack once the user leaves it.
            addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
        }
        try {
            activity.startActivity(marketIntent)
            result.success(true)
        } catch (e: ActivityNotFoundException) {
            // Google Play Store is not installed or not available
            try {
                // The fallback is a plain view intent for the web listing. Any failure here, not
                // only a missing handler, becomes RATE_US_ERROR carrying the exception message.
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        "https://play.google.com/store/apps/details?id=$appPackageName".toUri()
                    )
                )
                result.success(true)
            } catch (e: Exception) {
                result.error("RATE_US_ERROR", e.message, null)
            }
        }
    }
}
