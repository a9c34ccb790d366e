/*
 * Resolves the resource id of a dialog overlay theme by name at runtime. It tries the requested
 * name first, then a style named Theme.Dialog.Alert in the app's package, and finally the compiled
 * style from the shared resources module. Each miss is logged before the next source is tried.
 */
package com.lantavia.evrovio.util.overlays

import android.annotation.SuppressLint
import android.content.Context
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import resources.R

/**
 * Looking resources up by name with getIdentifier is flagged by lint; this annotation silences
 * that warning.
 */
@SuppressLint("DiscouragedApi")
fun getDialogOverlayThemeResourceIdFromContext(
    context: Context,
    resName: String,
    resDefType: String
): Int = context.resources.getIdentifier(resName, resDefType, context.packageName).let { resId ->
    if (resId != 0) {
        // getIdentifier returns 0 when no resource matches, so any nonzero id is returned as is.
        resId
    } else {
        DebugLogger.d(
            PLUGIN_TAG,
            "The 'R.$resDefType.$resName' value it's not defined in project's Android resources file."
        )

        // try to fallback to the default native android style
        DebugLogger.d(PLUGIN_TAG, "getDialogOverlayThemeResourceIdFromContext - try fallback to default android native style")

        // This searches the app's own package, so it only succeeds if the app defines a style with
        // this exact name.
        val fallbackResId = context.resources.getIdentifier(
            /* name = */ "Theme.Dialog.Alert",
            /* defType = */ "style",
            /* defPackage = */ context.packageName
        )
        if (fallbackResId != 0) {
            fallbackResId
        } else {
            // fallback default
            DebugLogger.d(
                PLUGIN_TAG,
                "getDialogOverlayThemeResourceIdFromContext - try fallback to default R.style overlay android native style"
            )
            // This is the last resort: an id compiled into the resources module, returned without
            // a runtime check.
            R.style.Theme_Dialog_Alert
        }
    }
}
