/*
 * Collects a four-character PIN through a hidden EditText, mirroring its length on four dot
 * TextViews and enabling confirm only at exactly four characters. Confirm hashes the PIN with the
 * injected Crypto's sha256Hex and compares the result with the hash given at construction. A match
 * calls onUnlocked2 and then closes the dialog, and the forgot button calls onForgotPin and then
 * closes it. Both callbacks go to the parent fragment if it implements PinListener, otherwise to
 * the activity. Cancelling the dialog reports nothing to the listener.
 */
package com.lantavia.loki_mobile_plugin.presentation.auth

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import loki.plugin.Layouts
import loki.plugin.StringIds
import loki.plugin.Styles
import loki.plugin.ViewIds
import crypto.Crypto
import org.koin.android.ext.android.getKoinScope

class PinDialogFragment(private val appPinHash: String) : DialogFragment() {

    /**
     * Created on first use from the Koin scope, which is the first confirm tap with four
     * characters.
     */
    private val hasher: Crypto by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get(Crypto::class, null, null)
    }

    interface PinListener {
        fun onUnlocked2()
        fun onForgotPin()
    }

    /**
     * Returns null when neither the parent fragment nor the activity implements PinListener, and
     * the event is then skipped.
     */
    fun findListener(): PinListener? {
        val fromParentFragment = (parentFragment as? PinListener)
        if (fromParentFragment != null) return fromParentFragment
        return activity as? PinListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(Layouts.dialog_pin, container, false)
    }


    override fun getTheme(): Int = Styles.DialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            dialog.window?.setDimAmount(0.5f)
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val etPin = view.findViewById<EditText>(ViewIds.et_pin)
        // Index i shows whether the i-th character has been entered.
        val dots = arrayOf(
            view.findViewById<TextView>(ViewIds.dot1),
            view.findViewById<TextView>(ViewIds.dot2),
            view.findViewById<TextView>(ViewIds.dot3),
            view.findViewById<TextView>(ViewIds.dot4)
        )
        val btnConfirm = view.findViewById<Button>(ViewIds.btn_confirm_pin)
        val btnForgot = view.findViewById<Button>(ViewIds.btn_forgot_pin)
        val tvError = view.findViewById<TextView>(ViewIds.tv_pin_error)

        // Stays disabled until the watcher sees exactly four characters.
        btnConfirm.isEnabled = false

        // Tapping anywhere on the dots area focuses the hidden EditText so keyboard opens
        val dotsContainer = view.findViewById<android.view.View>(ViewIds.dots_container)
        dotsContainer.setOnClickListener {
            etPin.requestFocus()
            showKeyboard(etPin)
        }

        etPin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val len = s?.length ?: 0
                // For example, two characters fill dots 0 and 1 and blank dots 2 and 3. Lengths
                // above four fill all four dots but leave confirm disabled.
                dots.forEachIndexed { i, tv -> tv.text = if (i < len) "•" else "" }
                btnConfirm.isEnabled = (len == 4)
                // Any edit, including a deletion, hides a previous wrong-PIN message.
                clearError(tvError)
            }
        })

        btnConfirm.setOnClickListener {
            val entered = etPin.text?.toString() ?: ""
            // Rechecks the length, which the disabled button already enforces from the watcher.
            if (entered.length < 4) {
                showError(tvError, getString(StringIds.pin_error_enter_4_digits))
                return@setOnClickListener
            }
            if (verifyPin(entered)) {
                clearError(tvError)
                findListener()?.onUnlocked2()
                dismiss()
            } else {
                // The entered text stays in place; the next edit clears the message through the
                // watcher.
                showError(tvError, getString(StringIds.pin_error_incorrect))
            }
        }

        btnForgot.setOnClickListener {
            findListener()?.onForgotPin()
            dismiss()
        }

        etPin.requestFocus()
        // Deferred so the view is attached before the keyboard is requested.
        etPin.post { showKeyboard(etPin) }
    }

    fun clearError(errorText: TextView) {
        errorText.visibility = View.GONE
        errorText.text = ""
    }

    fun showError(tvError: TextView, message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    private fun showKeyboard(target: android.view.View) {
        val imm = requireContext().getSystemService(InputMethodManager::class.java)
        imm?.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
    }

    fun verifyPin(entered: String): Boolean {
        val hash = hasher.sha256Hex(entered)
        // The result depends only on exact, case-sensitive equality between sha256Hex of the
        // entered text and appPinHash.
        return entered.isNotEmpty() && hash == appPinHash
    }

    companion object
}
