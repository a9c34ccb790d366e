/*
 * Starts each SDK at most once per process by sending a foreground broadcast for its action,
 * limited to the app's own package. Repeat calls for a recorded action return true without
 * broadcasting again, and the result is always true.
 */
package com.lantavia.evrovio.sdk.core

import android.content.Intent
import logging.Logger

internal object StartSDKManager {
    private val sdksStarted = mutableSetOf<String>()

    fun startSDK(action: String): Boolean {

        if (sdksStarted.contains(action)) {
            Logger.info("SDK already started for action: $action")
            return true
        }

        val context = EvroVioProvider.context

        Logger.info("Initializing SDK for action: $action")
        val bootStart = Intent(action)
        bootStart.setPackage(context.packageName)
        bootStart.flags = Intent.FLAG_RECEIVER_FOREGROUND or
                Intent.FLAG_RECEIVER_NO_ABORT or
                Intent.FLAG_FROM_BACKGROUND

        context.sendBroadcast(bootStart)

        sdksStarted.add(action)
        return true
    }
}
