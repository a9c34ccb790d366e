/*
 * Describes the permissions ZenlaVex needs, each with its manifest keys, a description and a
 * mandatory flag, for the EvroVio module interface.
 */
package com.lantavia.zenlavex.sdk.commands

import android.Manifest
import com.lantavia.evrovio.sdk.core.ModulePermission

enum class ZenlaVexPermission(
    override val keys: List<String>,
    override val description: String,
    override val isMandatory: Boolean
) : ModulePermission {
    /**
     * The constant name is matched as a substring of missing permission strings in
     * CommandsHandlerImpl, so renaming SMS changes which permissions are reported.
     */
    SMS(
        listOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS
        ), "SMS read/receive permissions for scanning SMS", true
    ),  // Special access
    // Manifest declaration is not checked as it is not defined
    NOTIFICATION_ACCESS(
        emptyList(), "Notification access permission for scanning notifications",
        true
    );
}
