/*
 * Settings handed to the VPN SDK module provider: four notification and id pairs and a count.
 */
package com.lantavia.evrovio.bridge.sdkmodules.config

import android.app.Notification

data class VpnSdkModuleConfig(
    val loggedInNotification: Pair<Notification, Int>,
    val loggedOutNotification: Pair<Notification, Int>,
    val parentNotification: Pair<Notification, Int>,
    val revokedNotification: Pair<Notification, Int>,
    val maxRetries: Int
)
