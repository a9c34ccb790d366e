/*
 * Builds the view of the app anomaly overlay: the flagged app's icon and name, the threat label,
 * the overlay's title, message and instruction, and the uninstall and add-to-exceptions buttons,
 * which call their actions. Colours come from the app theme, light or dark.
 */
package overlays

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lantavia.evrovio.appanomaly.internal.model.settings.feature.AppAnomalyEventOverlaySettings
import com.lantavia.evrovio.model.settings.common.theme.ThemeData

object OverlayViewFactory {

    fun createView(
        context: Context,
        itemName: String,
        threatMessage: String,
        itemIcon: Drawable?,
        settings: AppAnomalyEventOverlaySettings,
        uninstallAction: () -> Unit,
        addToExceptionsAction: () -> Unit,
        themeData: ThemeData,
        isDarkModeEnabled: Boolean,
    ): View {
        val textColor = if (isDarkModeEnabled) themeData.neutral.neutral_0 else themeData.neutral.neutral_100
        val padding = (16 * context.resources.displayMetrics.density).toInt()

        fun text(value: String, size: Float, color: Int = textColor) = TextView(context).apply {
            text = value
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(color)
            setPadding(0, padding / 2, 0, padding / 2)
        }

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(if (isDarkModeEnabled) themeData.neutral.neutral_100 else themeData.neutral.neutral_0)
            addView(text(settings.title, 22f))
            addView(text(settings.message, 14f))
            if (itemIcon != null) {
                addView(ImageView(context).apply { setImageDrawable(itemIcon) })
            }
            addView(text(itemName, 18f))
            addView(text(threatMessage, 16f, themeData.danger.danger))
            addView(text(settings.infoMessage, 14f))
            addView(Button(context).apply {
                text = settings.positiveButtonText
                setOnClickListener { uninstallAction() }
            })
            addView(Button(context).apply {
                text = settings.negativeButtonText
                setOnClickListener { addToExceptionsAction() }
            })
        }
    }
}
