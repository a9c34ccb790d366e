/*
 * Resolves an installed app's label from its package name; an unknown package gives the package
 * name itself. Also its icon (null when unknown), and asks the system to uninstall an app.
 */
@file:JvmName("PackageUtilsKt")

package com.lantavia.evrovio.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri

fun resolveAppNameByPackage(context: Context, packageName: String): String =
    try {
        val packageManager = context.packageManager
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }

fun resolveAppIconByPackage(context: Context, packageName: String): Drawable? =
    try {
        context.packageManager.getApplicationIcon(packageName)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

/**
 * Opens the system's uninstall prompt for the app; false when the app is not installed or the
 * prompt cannot be started.
 */
fun uninstallApp(context: Context, appPackageName: String): Boolean {
    try {
        context.packageManager.getApplicationInfo(appPackageName, 0)
        context.startActivity(
            Intent(Intent.ACTION_DELETE, Uri.parse("package:$appPackageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return true
    } catch (e: Exception) {
        return false
    }
}
