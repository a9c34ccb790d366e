/*
 * Handles a broadcast with a fixed action string, and tells DeviceAdminTracker that device admin
 * was disabled. It then logs the removal, but only when the action matches and verbose logging is
 * on.
 */
package com.lantavia.antitheft.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils
import logging.Logger
import manager.DeviceAdminTracker

class DisableDeviceAdminReceiver : BroadcastReceiver() {
    private val tag = DisableDeviceAdminReceiver::class.java.simpleName
    private val disableAction = "com.lantavia.antitheft.sdk.ACTION_DISABLE_DEVICE_ADMIN"

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent ends the call with nothing done, and the context argument is never read.
        intent ?: return

        // The removal is only logged while verbose logging is enabled
        if (intent.action == disableAction) {
            DeviceAdminTracker.onDeviceAdminDisabled()
            if (BDUtils.isVerboseLoggingEnabled()) Logger.log(tag, "Device admin removed!")
        }
    }
}
