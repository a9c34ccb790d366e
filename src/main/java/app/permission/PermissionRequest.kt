/*
 * Maps channel method names to the permission operations that PermissionHandler dispatches on.
 * fromMethodName searches the values in order and returns null for a null or unknown name, which
 * handleCall treats as a call that is not its own.
 */
package app.permission

enum class PermissionRequest(val methodName: String) {
    REQUEST_BACKGROUND_LOCATION_PERMISSION("requestBackgroundLocationPermission"),
    REQUEST_MANAGE_EXTERNAL_STORAGE_PERMISSION ("requestManageExternalStoragePermission"),
    REQUEST_MANAGE_OVERLAY_PERMISSION("requestManageOverlayPermission"),
    REQUEST_USAGE_ACCESS_PERMISSION("requestUsageAccessPermission"),
    REQUEST_ACCESSIBILITY_PERMISSION("requestAccessibilityPermission"),
    REQUEST_NOTIFICATION_ACCESS_PERMISSION("requestNotificationAccessPermission"),
    IS_MANAGE_OVERLAY_PERMISSION_GRANTED("isManageOverlayPermissionGranted"),
    IS_USAGE_ACCESS_PERMISSION_GRANTED("isUsageAccessPermissionGranted");

    companion object {
        fun fromMethodName(methodName: String?): PermissionRequest? {
            return values().firstOrNull { it.methodName == methodName }
        }
    }
}
