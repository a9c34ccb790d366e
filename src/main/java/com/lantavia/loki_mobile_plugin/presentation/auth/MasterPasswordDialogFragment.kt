/*
 * Asks for the master password in a dialog, hashes what the user types with the injected Crypto's
 * sha256Hex, and compares the hex result with the hash passed in at construction. Outcomes go to a
 * listener that is looked up each time an event fires: onUnlocked after a match, onForgotPassword
 * from the forgot button, and onDismissed when the dialog is cancelled. The forgot button appears
 * only when a non-blank app PIN hash was supplied. Validation messages share one error TextView,
 * which is hidden again whenever the user returns to the input field.
 */
package com.lantavia.loki_mobile_plugin.presentation.auth

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import loki.plugin.Colors
import loki.plugin.Drawables
import loki.plugin.Layouts
import loki.plugin.StringIds
import loki.plugin.Styles
import loki.plugin.ViewIds
import crypto.Crypto
import org.koin.android.ext.android.getKoinScope

class MasterPasswordDialogFragment(
    private val masterPasswordHash: String,
    private val appPinHash: String
) : DialogFragment() {

    /**
     * Resolved from the Koin scope on first access, which is the first confirm tap, so injection
     * does not run while the dialog opens.
     */
    val hasher: Crypto by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get(Crypto::class, null, null)
    }

    /**
     * The click handlers call dismiss(), which does not trigger onCancel, so onDismissed is
     * reported only when the user cancels the dialog, for example with back, and never after an
     * unlock or a forgot tap.
     */
    interface MasterPasswordListener {
        fun onUnlocked()
        fun onDismissed()
        fun onForgotPassword()
    }

    // The listener is the parent fragment when it implements the interface, else the hosting activity.
    fun findListener(): MasterPasswordListener? {
        val fromParentFragment = (parentFragment as? MasterPasswordListener)
        if (fromParentFragment != null) return fromParentFragment
        // Null when neither host implements the interface; every caller uses ?. so the event is
        // then dropped silently.
        return activity as? MasterPasswordListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(Layouts.dialog_master_password, container, false)
    }

    /**
     * super.onCreateDialog builds the Dialog with this theme.
     */
    override fun getTheme(): Int = Styles.DialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Sets the background dim to half only on O_MR1 and later; older versions keep whatever
        // dim the theme gives.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            dialog.window?.setDimAmount(0.5f)
        }
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        findListener()?.onDismissed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val etPassword = view.findViewById<EditText>(ViewIds.et_master_password)
        val ivToggle = view.findViewById<ImageButton>(ViewIds.iv_password_toggle)
        val tvError = view.findViewById<TextView>(ViewIds.tv_error)
        val btnForgot = view.findViewById<Button>(ViewIds.btn_forgot)

        // Offers the forgot path only when an app PIN exists.
        btnForgot.visibility = if (appPinHash.isNotBlank()) View.VISIBLE else View.GONE

        // Captured by the toggle lambda and rebuilt with each view, so a recreated view starts
        // with the password hidden.
        var isPasswordVisible = false

        // Tint the eye icon to match the theme's secondary text color
        ivToggle.setColorFilter(androidx.core.content.ContextCompat.getColor(requireContext(), Colors.app_text_secondary))

        ivToggle.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            etPassword.inputType =
                if (isPasswordVisible) {
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            // Moves the cursor back to the end of the text after the input type switch, or to 0
            // when the text is null.
            etPassword.setSelection(etPassword.text?.length ?: 0)
            ivToggle.setImageResource(if (isPasswordVisible) Drawables.eye_crossed else Drawables.eye)
            ivToggle.contentDescription = getString(
                if (isPasswordVisible) StringIds.pin_hide_password
                else StringIds.pin_show_password
            )
        }

        // Clear error when the user taps the password field again
        etPassword.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) clearError(tvError)
        }
        // The focus listener fires only on gaining focus, so this also covers taps on a field that
        // already has focus.
        etPassword.setOnClickListener { clearError(tvError) }

        view.findViewById<Button>(ViewIds.btn_confirm).setOnClickListener {
            val entered = etPassword.text?.toString() ?: ""
            // Whitespace-only input counts as empty and is never hashed; other input is hashed
            // exactly as typed, including leading and trailing spaces.
            if (entered.isBlank()) {
                showError(tvError, getString(StringIds.pin_error_master_password_empty))
                return@setOnClickListener
            }
            clearError(tvError)
            if (verifyPassword(entered)) {
                findListener()?.onUnlocked()
                // The listener is notified before the dialog closes.
                dismiss()
            } else {
                showError(tvError, getString(StringIds.pin_error_master_password_incorrect))
            }
        }

        btnForgot.setOnClickListener {
            findListener()?.onForgotPassword()
            dismiss()
        }

        etPassword.requestFocus()
        // Posting defers the keyboard request until the view is attached, so showSoftInput has a
        // window to target.
        etPassword.post { showKeyboard(etPassword) }
    }

    fun clearError(tvError: TextView) {
        tvError.visibility = View.GONE
        tvError.text = ""
    }

    fun showError(tvError: TextView, message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    fun showKeyboard(target: View) {
        val imm = requireContext().getSystemService(InputMethodManager::class.java)
        imm?.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
    }

    fun verifyPassword(entered: String): Boolean {
        val hash = hasher.sha256Hex(entered)
        // An empty stored hash never matches, so no input unlocks when no master password hash was
        // given. The comparison is case-sensitive, so the stored hash must use the same hex letter
        // case as sha256Hex.
        return masterPasswordHash.isNotEmpty() && hash == masterPasswordHash
    }

    companion object {
        fun newInstance(mpHash: String, appPinHash: String) =
            MasterPasswordDialogFragment(mpHash, appPinHash)
    }
}
