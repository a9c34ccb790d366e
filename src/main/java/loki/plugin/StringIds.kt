/*
 * String resource ids of the password manager and its autofill.
 */
package loki.plugin

import com.evdavel.oabd.oabd.R

object StringIds {
    @JvmField val AUTH_LABEL = R.string.AUTH_LABEL
    @JvmField val FALLBACK_APP_NAME = R.string.FALLBACK_APP_NAME
    @JvmField val PLACEHOLDER = R.string.PLACEHOLDER
    @JvmField val credentialSavedMessage = R.string.credentialSavedMessage
    @JvmField val credentialSavedTitle = R.string.credentialSavedTitle
    @JvmField val loginRequiredMessage = R.string.loginRequiredMessage
    @JvmField val loginRequiredTitle = R.string.loginRequiredTitle
    @JvmField val pin_error_enter_4_digits = R.string.pin_error_enter_4_digits
    @JvmField val pin_error_incorrect = R.string.pin_error_incorrect
    @JvmField val pin_error_master_password_empty = R.string.pin_error_master_password_empty
    @JvmField val pin_error_master_password_incorrect = R.string.pin_error_master_password_incorrect
    @JvmField val pin_hide_password = R.string.pin_hide_password
    @JvmField val pin_show_password = R.string.pin_show_password
    @JvmField val saveFailedMessage = R.string.saveFailedMessage
    @JvmField val saveFailedNetworkMessage = R.string.saveFailedNetworkMessage
    @JvmField val saveFailedTitle = R.string.saveFailedTitle
}
