/*
 * Resolves an installed app's label from its package name; an unknown package gives the package
 * name itself. Its icon likewise; an unknown package gives no icon.
 */
@file:JvmName("PackageUtilsKt")

package com.lantavia.evrovio.util

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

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
