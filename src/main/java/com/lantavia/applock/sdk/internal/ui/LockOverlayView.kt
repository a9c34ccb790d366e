/*
 * The lock screen drawn over a locked app. Without the keypad it is a plain cover that takes no
 * focus (shown first, so the app is hidden at once); with it, it is focusable and shows the app
 * name, the typed PIN as dots and a digit keypad (shuffled when the random keyboard is on), with
 * delete and OK keys. OK hands the PIN to the LockController; a wrong one clears the field and
 * shows the error text. passThrough lets touches go through to the windows below.
 */
package com.lantavia.applock.sdk.internal.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.R
import applock.AppLockService
import biometric.LockController
import lockscreen.OverlayView

class LockOverlayView(
    private val focusable: Boolean,
    private val passThrough: Boolean,
    private val withKeypad: Boolean,
    private val controller: LockController
) : OverlayView {

    private var view: View? = null

    override fun show(context: Context) {
        if (view != null) return
        val root = FrameLayout(context)
        root.setBackgroundColor(Color.BLACK)
        if (withKeypad) {
            root.addView(keypad(context), FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        var flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        if (!focusable) flags = flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        if (passThrough) flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            flags,
            PixelFormat.OPAQUE
        )
        windowManager(context).addView(root, params)
        view = root
    }

    override fun hide(context: Context) {
        val shown = view ?: return
        view = null
        windowManager(context).removeView(shown)
    }

    private fun windowManager(context: Context) =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private fun keypad(context: Context): View {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL

        val title = TextView(context)
        title.tag = "applock_title"
        title.setTextColor(Color.WHITE)
        title.text = context.getString(R.string.applock_unlock_title, controller.appName())
        column.addView(title)

        val pin = TextView(context)
        pin.tag = "applock_pin"
        pin.setTextColor(Color.WHITE)
        column.addView(pin)

        val message = TextView(context)
        message.tag = "applock_message"
        message.setTextColor(Color.WHITE)
        column.addView(message)

        val grid = GridLayout(context)
        grid.columnCount = 3
        val digits = ('0'..'9').toMutableList()
        if (AppLockService.useRandomKeyboard()) digits.shuffle() else digits.add(digits.removeAt(0))
        fun key(label: String, onClick: () -> Unit) {
            val button = Button(context)
            button.text = label
            button.tag = "applock_key_$label"
            button.setOnClickListener { onClick() }
            grid.addView(button)
        }
        digits.take(9).forEach { d -> key(d.toString()) { controller.typed.append(d); pin.text = "•".repeat(controller.typed.length) } }
        key(context.getString(R.string.applock_delete)) {
            if (controller.typed.isNotEmpty()) controller.typed.setLength(controller.typed.length - 1)
            pin.text = "•".repeat(controller.typed.length)
        }
        key(digits[9].toString()) { controller.typed.append(digits[9]); pin.text = "•".repeat(controller.typed.length) }
        key(context.getString(R.string.applock_ok)) {
            if (!controller.submitPin(controller.typed.toString())) {
                pin.text = ""
                message.text = context.getString(R.string.applock_wrong_pin)
            }
        }
        column.addView(grid)
        return column
    }
}
