/*
 * Builds the view of the scam alert link overlay: the app's icon and the alert title, the threat
 * link with its icon, the advice lines, and the view-details and close buttons, which call their
 * listeners. Colours come from the app theme, light or dark.
 */
package overlay

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lantavia.evrovio.model.settings.common.theme.ThemeData
import com.lantavia.evrovio.zenlavex.internal.model.settings.feature.ZenlaVexUrlAlertOverlaySettings
import resources.R

internal object ScamAlertUrlAlertOverlayViewFactory {

    fun createOverlayView(
        context: Context,
        zenlaVexUrlAlertOverlaySettings: ZenlaVexUrlAlertOverlaySettings,
        scamThreatValue: String,
        appName: String,
        appIconDrawable: Drawable?,
        threatLinkIcon: Int,
        alertTitle: String,
        adviceList: List<String>,
        onViewDetailsClickListener: () -> Unit,
        onCancelClickListener: () -> Unit,
        localStyleWorker: ThemeData,
        isDarkThemeActive: Boolean,
    ): View = createLinkAlertView(
        context, zenlaVexUrlAlertOverlaySettings.appName, scamThreatValue, appName, appIconDrawable, threatLinkIcon,
        alertTitle, adviceList, onViewDetailsClickListener, onCancelClickListener, localStyleWorker, isDarkThemeActive
    )

    /** The view shared by the scam alert and chat protection link overlays. */
    fun createLinkAlertView(
        context: Context,
        headerText: String,
        threatUrl: String,
        appName: String,
        appIconDrawable: Drawable?,
        threatLinkIcon: Int,
        alertTitle: String,
        adviceList: List<String>,
        onViewDetails: () -> Unit,
        onClose: () -> Unit,
        themeData: ThemeData,
        isDarkModeActive: Boolean,
    ): View {
        val textColor = if (isDarkModeActive) themeData.neutral.neutral_0 else themeData.neutral.neutral_100
        val padding = (16 * context.resources.displayMetrics.density).toInt()

        fun text(value: String, size: Float, color: Int = textColor) = TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            setPadding(0, padding / 2, 0, padding / 2)
        }

        fun row(icon: ImageView, label: TextView) = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(icon, LinearLayout.LayoutParams(padding * 2, padding * 2))
            addView(label)
        }

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(if (isDarkModeActive) themeData.neutral.neutral_100 else themeData.neutral.neutral_0)
            addView(text(headerText, 14f))
            addView(row(ImageView(context).apply { setImageDrawable(appIconDrawable) }, text(appName, 16f)))
            addView(text(alertTitle, 20f, themeData.danger.danger))
            addView(row(ImageView(context).apply { setImageResource(threatLinkIcon) }, text(threatUrl, 16f)))
            adviceList.forEach { addView(text("• $it", 14f)) }
            addView(Button(context).apply {
                text = context.getString(R.string.linkAlertViewDetails)
                setOnClickListener { onViewDetails() }
            })
            addView(Button(context).apply {
                text = context.getString(R.string.linkAlertClose)
                setOnClickListener { onClose() }
            })
        }
    }
}
