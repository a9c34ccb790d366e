/*
 * The plugin's log: each call writes one line through android.util.Log at its level, with the
 * throwable's stack trace when one is given.
 */
package com.lantavia.evrovio.util

import android.util.Log

object DebugLogger {
    fun d(tag: String, message: String?, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
    }

    fun i(tag: String, message: String?, throwable: Throwable? = null) {
        Log.i(tag, message, throwable)
    }

    fun w(tag: String, message: String?, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String?, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
