/*
 * Whether the device is currently in night (dark) mode.
 */
package com.lantavia.evrovio.util

import android.content.Context
import android.content.res.Configuration

fun Context.isSystemDarkThemeOn(): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
