/*
 * Serves device-settings and autofill queries from the platform channel. handleMethodCall routes
 * each method name to a private helper. Most helpers answer result immediately on the calling
 * thread. The browser autofill state lookup instead runs on the IO dispatcher and answers back on
 * the main dispatcher. Helpers that open a settings screen need an activity.
 */
package app.cache.handler

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.autofill.AutofillManager
import androidx.core.net.toUri
import dispatcher.DispatcherManager
import autofill.ThirdPartyAutofill
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

class SettingsMethodHandler(
    private val dispatcherManager: DispatcherManager
) : MethodHandler {

    companion object {
        private val TAG = SettingsMethodHandler::class.java.simpleName
        private const val ENABLE = "enable"
        private const val IS_AUTOFILL_ENABLED = "isAutofillEnabled"
        private const val IS_AUTOFILL_SUPPORTED = "isAutofillSupported"
        private const val GET_DEVICE_ID = "getDeviceId"
        private const val OPEN_BROWSER_AUTOFILL_SETTINGS = "openBrowserAutofillSettings"
        private const val GET_BROWSER_AUTOFILL_SETTINGS = "getBrowserAutofillSettings"
        private const val OPEN_NOTIFICATION_SETTINGS = "openNotificationSettings"
    }

    override fun getMethodNames(): Set<String> = setOf(
        ENABLE,
        GET_DEVICE_ID,
        OPEN_BROWSER_AUTOFILL_SETTINGS,
        IS_AUTOFILL_SUPPORTED,
        IS_AUTOFILL_ENABLED,
        GET_BROWSER_AUTOFILL_SETTINGS,
        OPEN_NOTIFICATION_SETTINGS
    )

    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        context: Context,
        callback: (() -> Unit)?,
    ) {
        when (call.method) {
            ENABLE -> {
                enableAutofill(activity, context)
                result.success(null)
            }
            GET_DEVICE_ID -> getDeviceId(context, result)
            IS_AUTOFILL_ENABLED -> isAutofillEnabled(context, result)
            OPEN_NOTIFICATION_SETTINGS -> openNotificationSettings(activity, result)
            GET_BROWSER_AUTOFILL_SETTINGS -> getBrowserAutofillSettings(call, result, context)
            OPEN_BROWSER_AUTOFILL_SETTINGS -> openBrowserAutofillSettings(call, result, context)
            IS_AUTOFILL_SUPPORTED -> isAutofillSupported(result)
            else -> result.notImplemented()
        }
    }

    private fun enableAutofill(activity: Activity?, context: Context) {
        // The autofill-service request screen exists only from Android O (API 26); on older
        // versions this call starts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).apply {
                // The package URI names this app as the autofill service the user is asked to
                // select.
                data = "package:${context.packageName}".toUri()
            }
            activity?.startActivityForResult(intent, 1)
        }
    }

    private fun openNotificationSettings(activity: Activity?, result: MethodChannel.Result) {
        // A missing activity reports false rather than an error, so the caller only learns that
        // nothing opened.
        if (activity == null) {
            result.success(false)
            return
        }

        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .apply {
                    // NEW_TASK plus the package extra open this app's own notification page. Any
                    // launch failure is logged and reported as false.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                }
            activity.startActivity(intent)

            result.success(true)
        } catch (e: Exception) {
            Logger.error(TAG, "Error opening notification settings: ", e)
            result.success(false)
        }
    }

    private fun getBrowserAutofillSettings(call: MethodCall, result: MethodChannel.Result, context: Context) {
        // A missing list becomes empty, so the lookup still runs and its value is returned as
        // given.
        val browserPackageNames = call.argument<List<String>>("browserPackageNames") ?: emptyList()

        // The lookup runs on the IO dispatcher. Both its value and any exception message are
        // answered after switching to the main dispatcher.
        dispatcherManager.scope().launch(dispatcherManager.ioDispatcher()) {
            try {
                val autofillStates = ThirdPartyAutofill.getThirdPartyAutofillStates(context, browserPackageNames)
                withContext(dispatcherManager.mainDispatcher()) {
                    result.success(autofillStates)
                }
            } catch (e: Exception) {
                withContext(dispatcherManager.mainDispatcher()) {
                    result.error("IPC_ERROR", e.message, null)
                }
            }
        }
    }

    /**
     * Returns Settings.Secure.ANDROID_ID; the lint suppression covers reading this device
     * identifier.
     */
    @SuppressLint("HardwareIds")
    private fun getDeviceId(context: Context, result: MethodChannel.Result) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        result.success(androidId)
    }

    private fun isAutofillEnabled(context: Context, result: MethodChannel.Result) {
        // AutofillManager exists from API 26, so earlier versions report false.
        // hasEnabledAutofillServices is true only when the current default autofill service
        // belongs to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val afm = context.getSystemService(AutofillManager::class.java)
            result.success(afm.hasEnabledAutofillServices())
        } else {
            result.success(false)
        }
    }

    private fun isAutofillSupported(result: MethodChannel.Result) {
        // Always answers true, even below Android O, where isAutofillEnabled reports false.
        result.success(true)
    }

    private fun openBrowserAutofillSettings(call: MethodCall, result: MethodChannel.Result, context: Context) {
        val packageName = call.argument<String>("packageName")

        // A missing packageName becomes an empty string, so the check still runs. Only the boolean
        // is returned here; no activity is started.
        val hasBrowserSettings = ThirdPartyAutofill
            .hasPreferencesActivity(
                context,
                packageName ?: ""
            )
        result.success(hasBrowserSettings)
    }
}
