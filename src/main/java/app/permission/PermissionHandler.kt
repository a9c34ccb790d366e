/*
 * Serves permission-related method calls that need an activity. Each call is either answered at
 * once from a current permission check, or opens a settings screen or permission dialog and is
 * answered later. Deferred requests store their MethodResult in pendingResult and launch with a
 * request code. onActivityResult and onRequestPermissionsResult, called by the host activity,
 * match that code, check the permission again and reply. handleCall also records the application
 * context that those callbacks use for their checks.
 */
package app.permission

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import yw.ActivityPlugin
import logging.Logger
import util.ToastHelper

class PermissionHandler : RequestPermissionsResultListener, ActivityResultListener, ActivityPlugin {
    /**
     * Holds the reply for the request that is waiting on a settings screen or dialog. A newer
     * deferred request overwrites it, and onActivityResult sets it back to null after replying.
     */
    private var pendingResult: MethodResult? = null
    /**
     * Refreshed on every handleCall, so the result callbacks only have a context once at least one
     * call has been handled.
     */
    private var appContext: Context? = null

    override fun handleMethodCall(
        call: MethodCall,
        result: MethodResult,
        activity: ComponentActivity,
        methodChannel: MethodChannel?
    ): Boolean {
        appContext = activity.applicationContext

        // A null or unknown method name maps to null and falls to else, which returns false. Every
        // matched case returns true, whether its reply is immediate or deferred.
        when (PermissionRequest.fromMethodName(call.method)) {
            PermissionRequest.REQUEST_MANAGE_EXTERNAL_STORAGE_PERMISSION -> {
                requestManageStoragePermission(activity, result)
            }
            PermissionRequest.REQUEST_BACKGROUND_LOCATION_PERMISSION -> {
                requestBackgroundLocationPermission(activity, result)
            }
            PermissionRequest.REQUEST_MANAGE_OVERLAY_PERMISSION -> {
                requestManageOverlayPermission(activity, result, call)
            }
            PermissionRequest.IS_MANAGE_OVERLAY_PERMISSION_GRANTED -> {
                result.success(Settings.canDrawOverlays(appContext))
            }
            PermissionRequest.REQUEST_USAGE_ACCESS_PERMISSION -> {
                requestUsageAccessPermission(activity, result, call)
            }
            PermissionRequest.IS_USAGE_ACCESS_PERMISSION_GRANTED -> {
                result.success(UsageAccess.isGranted(activity = activity))
            }
            PermissionRequest.REQUEST_ACCESSIBILITY_PERMISSION -> {
                requestAccessibilityPermission(activity, result)
            }
            PermissionRequest.REQUEST_NOTIFICATION_ACCESS_PERMISSION -> {
                requestNotificationAccessPermission(activity, result, call)
            }
            else -> { // not our plugin
                return false
            }
        }

        return true
    }

    /**
     * Without an activity, replies false at once. Otherwise it stores the reply, opens the
     * installed-service screen if it resolves or the standard accessibility settings if not, and
     * is answered when request code 900 comes back.
     */
    private fun requestAccessibilityPermission(activity: Activity?, result: MethodResult) {
        if (activity == null) {
            result.success(false)
        } else {
            pendingResult = result

            var startIntent: Intent? =  Intent("com.samsung.accessibility.installed_service")

            // If "com.samsung.accessibility.installed_service" doesn't resolve to an activity, we open the normal accessibility settings screen
            if (startIntent?.resolveActivity(activity.packageManager) == null) {
                startIntent = Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
            }
            // FLAG_ACTIVITY_NO_HISTORY keeps the settings screen out of the back stack once the
            // user leaves it.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

            // If the launch throws, false is answered immediately instead of waiting for request
            // code 900.
            try {
                activity.startActivityForResult(startIntent, 900)
            } catch (e: Exception) {
                if (e is ActivityNotFoundException || e is SecurityException) {
                    Logger.error("PermissionHandler", "Accessibility permission cannot be enabled due to device configuration", e)
                } else {
                    Logger.error("PermissionHandler", "Error enabling Accessibility Permission: ", e)
                }
                result.success(false)
            }
        }
    }

    /**
     * Background location is a separate permission only from Android Q (API 29), so older versions
     * or a missing activity answer false at once. Otherwise coarse, fine and background location
     * are requested together under code 600, and the answer comes from onRequestPermissionsResult.
     */
    private fun requestBackgroundLocationPermission(activity: Activity?, result: MethodResult) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result.success(false)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pendingResult = result
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    // Request background location permission
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ),
                600
            )
        }
    }

    /**
     * Opens the all-files-access settings page for this package, which exists from Android R (API
     * 30). The reply comes back under request code 500.
     */
    private fun requestManageStoragePermission(activity: Activity?, result: MethodResult) {
        if (activity == null) {
            result.success(false)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pendingResult = result
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
            val uri: Uri = Uri.parse("package:" + activity.packageName)
            intent.data = uri
            activity.startActivityForResult(intent, 500)
        } else {
            result.success(false)
        }
    }

    /**
     * Answers true at once if overlays are already allowed, so the settings page under code 700
     * opens only when it is needed.
     */
    private fun requestManageOverlayPermission(
        activity: Activity?,
        result: MethodResult,
        call: MethodCall
    ) {
        if (activity == null) {
            result.success(false)
        } else if (Settings.canDrawOverlays(appContext)) {
            result.success(true)
        } else {
            pendingResult = result
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            intent.data = Uri.parse("package:" + activity.packageName)
            activity.startActivityForResult(intent, 700)
            // The helper toast is shown after the settings page starts. Its text and long-duration
            // flag are read from the call, and either may be null when absent or of another type.
            ToastHelper.show(
                activity,
                call.argument<Any>("helpingToastMessage") as? String,
                call.argument<Any>("helpingToastWithLongDuration") as? Boolean
            )
        }
    }

    private fun requestNotificationAccessPermission(
        activity: Activity?,
        result: MethodResult,
        call: MethodCall
    ) {
        // Nothing waits for request code 1000. The reply is true as soon as the settings screen
        // starts, whether or not access is granted afterwards, and onActivityResult does not match
        // 1000.
        if (activity != null) {
            val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            activity.startActivityForResult(intent, 1000)
            ToastHelper.show(
                activity,
                call.argument<Any>("helpingToastMessage") as? String,
                call.argument<Any>("helpingToastWithLongDuration") as? Boolean
            )
            result.success(true)
        } else {
            result.success(false)
        }
    }

    /**
     * Follows the same pattern as the overlay request: true at once if usage access is already
     * granted, otherwise the settings screen opens under code 800 with the helper toast, and
     * onActivityResult sends the answer.
     */
    private fun requestUsageAccessPermission(
        activity: Activity?,
        result: MethodResult,
        call: MethodCall
    ) {
        if (activity == null) {
            result.success(false)
        } else if (UsageAccess.isGranted(activity = activity)) {
            result.success(true)
        } else {
            pendingResult = result
            val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            activity.startActivityForResult(intent, 800)
            ToastHelper.show(
                activity,
                call.argument<Any>("helpingToastMessage") as? String,
                call.argument<Any>("helpingToastWithLongDuration") as? Boolean
            )
        }
    }

    /**
     * Codes above 5000 are logged and declined. Codes 500, 700, 800 and 900 reply and clear
     * pendingResult, and 500, 700 and 800 check the permission first. Any other code, 1000
     * included, returns false so other listeners can handle it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode > 5000) {
            Logger.warning(
                "MainActivity - onActivityResult",
                "not handled requestCode: $requestCode, needs value lower than: 5000"
            )
            return false
        } else if (500 == requestCode) {
            // isExternalStorageManager exists only from API 30, so older versions reply false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pendingResult?.success(Environment.isExternalStorageManager())
            } else {
                pendingResult?.success(false)
            }
            pendingResult = null
            return true
        } else if (700 == requestCode) {
            pendingResult?.success(Settings.canDrawOverlays(appContext))
            pendingResult = null
            return true
        } else if (800 == requestCode) {
            // If no call has been handled yet, appContext is null and usage access is reported as
            // not granted.
            val hasUsageAccess = appContext?.let { UsageAccess.isGranted(it) } ?: false
            pendingResult?.success(hasUsageAccess)
            pendingResult = null
            return true
        } else if (900 == requestCode) {
            // The accessibility setting is not checked here; success is always reported
            pendingResult?.success(true)
            pendingResult = null
            return true
        }

        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // Only code 600 on Android Q or later is handled here; every other case returns false.
        return if (requestCode > 5000) {
            Logger.warning(
                "MainActivity - onRequestPermissionsResult",
                "not handled requestCode: $requestCode, needs value lower than: 5000"
            )
            false
        } else if (requestCode == 600) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only the background entry decides the answer. If it is absent from permissions,
                // indexOf gives -1, getOrNull gives null and the reply is false. For example,
                // permissions [coarse, fine, background] with grants [0, 0, -1] reply false.
                val backgroundLocationIndex = permissions.indexOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                val granted = grantResults.getOrNull(backgroundLocationIndex) == PackageManager.PERMISSION_GRANTED
                pendingResult?.success(granted)
                true
            } else {
                false
            }
        } else {
            false
        }
    }

}
