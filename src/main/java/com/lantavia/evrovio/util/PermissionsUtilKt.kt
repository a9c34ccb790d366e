/*
 * Answers permission questions about the running app: whether its manifest requests SMS access,
 * whether it may draw overlays, and whether storage access is granted for the device's Android
 * version. These functions only query state and never request anything.
 */
@file:JvmName("PermissionsUtilKt")

package com.lantavia.evrovio.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat

//recheck about SMS
@Throws(PackageManager.NameNotFoundException::class)
fun hasSmsPermissionInManifest(context: Context): Boolean {
  val packageManager = context.packageManager
  val packageName = context.packageName

  // GET_PERMISSIONS is needed for requestedPermissions to be filled in. An unknown package name
  // throws, as the function declares.
  val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
  // If the manifest requests no permissions, the answer is false.
  val permissions = packageInfo.requestedPermissions ?: return false

  // Only the manifest declaration is checked, not whether the user granted it. Either READ_SMS or
  // RECEIVE_SMS is enough.
  return permissions.any { permission ->
    permission == android.Manifest.permission.READ_SMS ||
            permission == android.Manifest.permission.RECEIVE_SMS
  }
}

fun areAppOverlaysEnabled(context: Context): Boolean {
  val isOverlayEnabled = Settings.canDrawOverlays(context)
  DebugLogger.i(PLUGIN_TAG,"areAppOverlaysEnabled: $isOverlayEnabled")
  return isOverlayEnabled
}

/**
 *  Checks if storage permissions are granted based on the Android version.
 */
fun areStoragePermissionsGranted(context: Context): Boolean {
  // On API 30 and above only all-files access counts, so the read and write grants alone give
  // false there.
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    Environment.isExternalStorageManager()
  } else {
    val readPermission = ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.READ_EXTERNAL_STORAGE
    )
    val writePermission = ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    // Both read and write must be granted. Either one alone gives false.
    readPermission == PackageManager.PERMISSION_GRANTED &&
      writePermission == PackageManager.PERMISSION_GRANTED
  }
}
