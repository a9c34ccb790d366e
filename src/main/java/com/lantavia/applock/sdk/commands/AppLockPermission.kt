/*
 * Lists the permissions AppLock can request, each with its Android permission names, a description
 * and whether it is mandatory, through the ModulePermission interface. LOCATION combines the
 * foreground and background entries, so callers can ask for location either split or combined.
 */
package com.lantavia.applock.sdk.commands

import android.Manifest
import android.os.Build
import com.lantavia.evrovio.sdk.core.ModulePermission

enum class AppLockPermission(
    override val keys: List<String>,
    override val description: String,
    override val isMandatory: Boolean
) : ModulePermission {
    /**
     * An empty keys list means the entry carries no manifest permission names; USAGE_ACCESS and
     * DRAW_OVER_OTHER_APPS are the only mandatory entries.
     */
    USAGE_ACCESS(listOf(), "Usage access permission for monitoring locked apps", true),
    DRAW_OVER_OTHER_APPS(listOf(), "Draw over other apps permission for showing the lock screen", true),
    /**
     * ACCESS_BACKGROUND_LOCATION exists only from Android 10 (Q), so older releases list just
     * coarse and fine location.
     */
    LOCATION(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else
            listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
        "Full location permission for Smart Unlock on current WiFi",
        false
    ),
    LOCATION_FOREGROUND(
        listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
        "Location permission for Smart Unlock on current WiFi",
        false
    ),
    LOCATION_BACKGROUND(
        listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        "Background location permission for continuous Smart Unlock on current WiFi",
        false
    ),
    CAMERA(
        listOf(Manifest.permission.CAMERA),
        "Camera permission for Snap Photo functionality",
        false
    ),
    BLUETOOTH(
        listOf(Manifest.permission.BLUETOOTH),
        "Bluetooth permission for Smart Unlock on current connected Bluetooth device",
        false
    ),
    IGNORE_BATTERY_OPTIMIZATIONS(
        listOf(),
        "Ignore battery optimizations permission for AppLock",
        false
    );
}
