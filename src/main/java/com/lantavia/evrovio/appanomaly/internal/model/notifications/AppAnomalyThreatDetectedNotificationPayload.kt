/*
 * Moshi-mapped data of an app anomaly threat notification: the flagged package, its name, and
 * what the app should offer when the notification is opened.
 */
package com.lantavia.evrovio.appanomaly.internal.model.notifications

import com.squareup.moshi.Json

internal data class AppAnomalyThreatDetectedNotificationPayload(
    @Json(name = "package_name")
    val packageName: String,
    @Json(name = "app_name")
    val appName: String,
    @Json(name = "requires_scan_now")
    val requiresScanNow: Boolean,
    @Json(name = "requires_uninstall")
    val requiresUninstall: Boolean
)
