/*
 * Values the SDK's services hand to the shared notification helpers.
 */
package evrovio

import com.bd.android.shared.R

object ExtraKey {
    /** Colour resource of the foreground-service notification. */
    val FOREGROUND: Int = R.color.notification_icon_color
}
