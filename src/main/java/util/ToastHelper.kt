/*
 * Shows a message in the app's own toast (the toast_custom layout: the app logo beside the text).
 * A null message shows nothing; withLongDuration true gives a long toast, false or null a short one.
 */
package util

import android.content.Context
import android.view.LayoutInflater
import android.widget.Toast
import com.bd.android.shared.databinding.ToastCustomBinding

object ToastHelper {
    fun show(context: Context, message: String?, withLongDuration: Boolean?) {
        message ?: return
        val binding = ToastCustomBinding.inflate(LayoutInflater.from(context))
        binding.ToastText.text = message
        @Suppress("DEPRECATION")
        Toast(context.applicationContext).apply {
            duration = if (withLongDuration == true) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            view = binding.root
        }.show()
    }
}
