/*
 * View ids inside the password manager's dialogs and autofill rows.
 */
package loki.plugin

import com.evdavel.oabd.oabd.R

object ViewIds {
    @JvmField val TEXT = R.id.TEXT
    @JvmField val btn_confirm = R.id.btn_confirm
    @JvmField val btn_confirm_pin = R.id.btn_confirm_pin
    @JvmField val btn_forgot = R.id.btn_forgot
    @JvmField val btn_forgot_pin = R.id.btn_forgot_pin
    @JvmField val dot1 = R.id.dot1
    @JvmField val dot2 = R.id.dot2
    @JvmField val dot3 = R.id.dot3
    @JvmField val dot4 = R.id.dot4
    @JvmField val dots_container = R.id.dots_container
    @JvmField val et_master_password = R.id.et_master_password
    @JvmField val et_pin = R.id.et_pin
    @JvmField val iv_password_toggle = R.id.iv_password_toggle
    @JvmField val title = R.id.title
    @JvmField val tv_error = R.id.tv_error
    @JvmField val tv_pin_error = R.id.tv_pin_error
}
