/*
 * Drawable resource ids of the password manager's screens.
 */
package loki.plugin

import com.evdavel.oabd.oabd.R

object Drawables {
    @JvmField val eye = R.drawable.eye
    @JvmField val eye_crossed = R.drawable.eye_crossed
}
