/*
 * Layout resource ids of the password manager's dialogs.
 */
package loki.plugin

import com.evdavel.oabd.oabd.R

object Layouts {
    @JvmField val dialog_master_password = R.layout.dialog_master_password
    @JvmField val dialog_pin = R.layout.dialog_pin
}
