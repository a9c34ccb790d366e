/*
 * Lists the permissions the antitheft module declares through ModulePermission. Each entry gives
 * the Android permission strings it covers, a readable description and whether it is mandatory.
 */
package com.lantavia.antitheft.sdk.commands

import com.lantavia.evrovio.sdk.core.ModulePermission

enum class AntitheftPermission(
    override val keys: List<String>,
    override val description: String,
    override val isMandatory: Boolean
) : ModulePermission {
    /**
     * DEVICE_ADMIN maps to no manifest permission string, because device admin is not a runtime
     * permission. It is also the only mandatory entry.
     */
    DEVICE_ADMIN(
        keys = emptyList(),
        description = "Device administration for remote locking and wiping",
        isMandatory = true
    ),
    LOCATION_COARSE(
        keys = listOf(android.Manifest.permission.ACCESS_COARSE_LOCATION),
        description = "Approximate location access for device tracking",
        isMandatory = false
    ),
    LOCATION_FINE(
        keys = listOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
        description = "Precise location access for device tracking",
        isMandatory = false
    ),
    /**
     * LOCATION_FOREGROUND groups both the coarse and fine strings, which overlap with the two
     * separate location entries above.
     */
    LOCATION_FOREGROUND(
        keys = listOf(
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ),
        description = "Location access for device tracking while using the application",
        isMandatory = false
    ),
    /**
     * Background location is a separate Android permission from the two foreground location
     * strings.
     */
    LOCATION_BACKGROUND(
        keys = listOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        description = "Background location access for keeping the location updated",
        isMandatory = false

    ),
    CAMERA(
        keys = listOf(android.Manifest.permission.CAMERA),
        description = "Camera access for snap photo feature",
        isMandatory = false
    )
}
