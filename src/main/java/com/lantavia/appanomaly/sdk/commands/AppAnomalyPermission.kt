/*
 * Describes the permissions app anomaly needs, each with its manifest keys, a description and a
 * mandatory flag, for the EvroVio module interface.
 */
package com.lantavia.appanomaly.sdk.commands

import android.Manifest
import com.lantavia.evrovio.sdk.core.ModulePermission

enum class AppAnomalyPermission(
    override val keys: List<String>,
    override val description: String,
    override val isMandatory: Boolean
) : ModulePermission {
    PACKAGE_USAGE_STATS(
        listOf(Manifest.permission.PACKAGE_USAGE_STATS),
        "Usage access for telling which app is in the foreground", true
    ),
    NOTIFICATION_ACCESS(
        emptyList(), "Notification access for watching the notifications apps post", true
    )
}
