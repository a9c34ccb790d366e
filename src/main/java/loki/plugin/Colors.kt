/*
 * Colour resource ids of the password manager's screens.
 */
package loki.plugin

import com.evdavel.oabd.oabd.R

object Colors {
    @JvmField val app_text_secondary = R.color.app_text_secondary
}
