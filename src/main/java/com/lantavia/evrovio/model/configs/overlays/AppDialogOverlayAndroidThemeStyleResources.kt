/*
 * Gives the dialog theme as two strings, a resource name and the type string "style", instead of a
 * generated resource constant.
 */
package com.lantavia.evrovio.model.configs.overlays

/**
 * Name and resource type of the style used as the theme of dialog overlays.
 */
internal object AppDialogOverlayAndroidThemeStyleResources {
    const val appCompatDialogThemeStyleResName = "AppOverlaysTheme.AppCompatDialogTheme"
    const val appCompatDialogThemeStyleResDefType = "style"
}
