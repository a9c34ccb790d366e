/*
 * Builds the view of the chat protection link overlay: the same view as the scam alert link
 * overlay, headed by the overlay settings' app name.
 */
package overlays

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.lantavia.evrovio.belbedex.internal.model.settings.feature.BelbeDexUrlAlertOverlaySettings
import com.lantavia.evrovio.model.settings.common.theme.ThemeData
import overlay.ScamAlertUrlAlertOverlayViewFactory

internal object ChatProtectionOverlayViewFactory {

    fun createBelbeDexUrlAlertOverlayView(
        context: Context,
        overlaySettings: BelbeDexUrlAlertOverlaySettings,
        alertUrl: String,
        appName: String,
        appIconDrawable: Drawable?,
        urlStatusIconResId: Int,
        alertTitle: String,
        alertBadgeTitle: List<String>,
        viewThreatUrlDetailsActionListener: () -> Unit,
        closeActionListener: () -> Unit,
        overlaysThemeSettings: ThemeData,
        isDarkThemeMode: Boolean,
    ): View = ScamAlertUrlAlertOverlayViewFactory.createLinkAlertView(
        context, overlaySettings.appName, alertUrl, appName, appIconDrawable, urlStatusIconResId, alertTitle,
        alertBadgeTitle, viewThreatUrlDetailsActionListener, closeActionListener, overlaysThemeSettings, isDarkThemeMode
    )
}
