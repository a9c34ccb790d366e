/*
 * Location permission and location services checks. The location permission is the foreground one
 * (fine or coarse); background location is its own permission from Android Q on.
 */
package com.bd.android.shared.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionUtils {
    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean = hasForegroundLocationPermission(context)

    @JvmStatic
    fun hasForegroundLocationPermission(context: Context): Boolean =
        isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    @JvmStatic
    fun hasBackgroundLocationPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            hasForegroundLocationPermission(context)
        }

    /** True when the device's location setting is on. */
    @JvmStatic
    fun hasLocationServices(context: Context): Boolean {
        val locationManager = context.getSystemService(LocationManager::class.java) ?: return false
        return locationManager.isLocationEnabled
    }

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
