/*
 * Drawable resource ids of the autofill suggestions.
 */
package loki.plugin

import com.evdavel.oabd.oabd.R

object ResourceIds {
    @JvmField val defaultAppIcon = R.drawable.default_app_icon
}
