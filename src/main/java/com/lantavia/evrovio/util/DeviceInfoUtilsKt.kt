/*
 * The app and device versions the keep-alive ping reports: the running app's version name and
 * the Android release.
 */
@file:JvmName("DeviceInfoUtilsKt")

package com.lantavia.evrovio.util

import android.content.Context
import android.os.Build
import com.bd.android.shared.BDUtils

/**
 * The installed package's version name (BDUtils gives UNKNOWN when the package manager has none).
 */
fun getAppVersion(context: Context): String = BDUtils.getRunningAppVersionName(context)

/**
 * The Android release, e.g. "15".
 */
fun getDeviceOsVersion(): String = Build.VERSION.RELEASE
