/*
 * Follows the anti-theft device admin: whether it is active, and how many times the device unlock
 * failed since the last successful unlock. Receiver is the DeviceAdminReceiver the system calls
 * (it must be declared in the manifest with the device admin policies); enabling and disabling
 * are logged, a failed unlock is counted, a successful one resets the count.
 */
package manager

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.UserHandle
import logging.Logger

object DeviceAdminTracker {
    private const val TAG = "DeviceAdminTracker"
    private var failedAttempts = 0

    fun component(context: Context): ComponentName = ComponentName(context, Receiver::class.java)

    fun isActive(context: Context): Boolean =
        context.getSystemService(DevicePolicyManager::class.java)?.isAdminActive(component(context)) == true

    fun onDeviceAdminDisabled() {
        failedAttempts = 0
        Logger.i(TAG, "Device admin disabled")
    }

    fun failedAttempts(): Int = failedAttempts

    class Receiver : DeviceAdminReceiver() {
        override fun onEnabled(context: Context, intent: Intent) {
            Logger.i(TAG, "Device admin enabled")
        }

        override fun onDisabled(context: Context, intent: Intent) {
            onDeviceAdminDisabled()
        }

        override fun onPasswordFailed(context: Context, intent: Intent, user: UserHandle) {
            failedAttempts++
            Logger.i(TAG, "Device unlock failed, attempts: $failedAttempts")
        }

        override fun onPasswordSucceeded(context: Context, intent: Intent, user: UserHandle) {
            failedAttempts = 0
        }
    }
}
