/*
 * Shows short toasts of the SDK event handlers on the main thread.
 */
package com.lantavia.evrovio.framework

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class EvrovioToastsManager(private val context: Context) {

    fun showToast(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
