/*
 * Tagged log lines for the cloud and JWT code, written through android.util.Log at the level the
 * method names.
 */
package app.util

import android.util.Log

object AppLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun warning(tag: String, message: String) = warn(tag, message)

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun e(tag: String, message: String) = error(tag, message)
}
