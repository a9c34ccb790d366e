/*
 * Resolves an installed app's label from its package name; an unknown package gives the package
 * name itself.
 */
@file:JvmName("PackageUtilsKt")

package com.lantavia.evrovio.util

import android.content.Context
import android.content.pm.PackageManager

fun resolveAppNameByPackage(context: Context, packageName: String): String =
    try {
        val packageManager = context.packageManager
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }
