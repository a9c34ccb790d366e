/*
 * Style resource ids of the password manager's dialogs.
 */
package loki.plugin

import com.evdavel.oabd.oabd.R

object Styles {
    @JvmField val DialogTheme = R.style.DialogTheme
}
