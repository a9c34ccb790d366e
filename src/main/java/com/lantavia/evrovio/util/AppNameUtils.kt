/*
 * The label the package manager gives an installed package; the package name itself when the
 * package is not installed or has no label.
 */
package com.lantavia.evrovio.util

import android.content.Context
import android.content.pm.PackageManager

fun resolveAppNameByPackage(context: Context, packageName: String): String {
    return try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString().ifEmpty { packageName }
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }
}
