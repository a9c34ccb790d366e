/*
 * Builds alert dialogs that float above other apps. The builder step styles them with an overlay
 * theme looked up by name and wires the dismiss listener. The dialog step turns the built dialog
 * into a transparent, clipped overlay window. Call createOverlayDialogBuilder first, then pass its
 * builder to createOverlayDialog.
 */
package com.lantavia.evrovio.framework

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.lantavia.evrovio.util.overlays.getDialogOverlayThemeResourceIdFromContext

/** Creates dialogs that are shown as system overlays from a non-activity context. */
class EvrovioOverlaysManager(private val context: Context) {

    fun createOverlayDialogBuilder(
        contentView: View,
        onDismissListener: DialogInterface.OnDismissListener
    ): AlertDialog.Builder {
        val overlayThemeResourceIdFromContext = getDialogOverlayThemeResourceIdFromContext(
            context = context,
            resName = "AppOverlaysTheme.AppCompatDialogTheme",
            resDefType = "style"
        )
        // Wrapping the non-activity context in this theme gives the AppCompat AlertDialog the
        // theme attributes it reads.
        val themeWrapper = ContextThemeWrapper(context, overlayThemeResourceIdFromContext)
        return AlertDialog.Builder(themeWrapper).apply {
            setView(contentView)
            // The caller's listener is forwarded the same DialogInterface on every dismissal.
            setOnDismissListener { dialogInterface ->
                onDismissListener.onDismiss(dialogInterface) }
        }
    }

    fun createOverlayDialog(builder: AlertDialog.Builder): AlertDialog {
        val dialog = builder.create()
        // The window is null-checked at each step, so a dialog without a window is returned
        // unchanged.
        dialog.window?.setClipToOutline(true)

        // The transparent window background lets the content view's own shape show, and the
        // outline clipping trims what lies outside it.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Overlay window type depends on the API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        } else {
            @Suppress("DEPRECATION")
            dialog.window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
        }
        return dialog
    }
}
