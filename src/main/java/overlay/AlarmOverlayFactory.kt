/*
 * Builds the view of the anti-theft alarm overlay: the title text, the alarm text, the message the
 * owner sent (when there is one), the warning and the dismiss button, which calls
 * deactivateCallback. Colours come from the app theme, light or dark.
 */
package overlay

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lantavia.evrovio.antitheft.internal.model.settings.feature.AntiTheftAlertAlarmOverlaySettings
import com.lantavia.evrovio.model.settings.common.theme.ThemeData

object AlarmOverlayFactory {

    fun createView(
        context: Context,
        message: String?,
        playSound: Boolean,
        antiTheftOverlaySettings: AntiTheftAlertAlarmOverlaySettings,
        deactivateCallback: () -> Unit,
        themeData: ThemeData,
        isDarkModeActive: Boolean,
    ): View {
        val textColor = if (isDarkModeActive) themeData.neutral.neutral_0 else themeData.neutral.neutral_100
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
            setBackgroundColor(if (isDarkModeActive) themeData.neutral.neutral_100 else themeData.neutral.neutral_0)
            addView(text(antiTheftOverlaySettings.titleText, 22f, themeData.danger.danger))
            addView(text(antiTheftOverlaySettings.title, 16f))
            if (!message.isNullOrEmpty()) {
                addView(text(message, 18f))
            }
            if (playSound) {
                addView(text(antiTheftOverlaySettings.description, 14f))
            }
            addView(Button(context).apply {
                text = antiTheftOverlaySettings.deactivateText
                setOnClickListener { deactivateCallback() }
            })
        }
    }
}
