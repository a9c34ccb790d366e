/*
 * The SDK-wide log. Every line goes to android.util.Log at the level the method names; calls
 * without a tag use TAG. setup() and setLogsEnabled() set the switch that turns the lines on or
 * off (staging turns them on), and getLogsEnabled() reads it, so the app can hand it on to the
 * tunnel process. Before setup() the switch is on.
 */
package logging

import android.content.Context
import android.os.Build
import android.util.Log

object Logger {
    private const val TAG = "Logger"

    @Volatile
    private var logsEnabled = true

    /** The same object, for callers written against an instance. */
    val instance: Logger
        get() = this

    fun setup(context: Context, isStaging: Boolean) {
        logsEnabled = isStaging
    }

    fun setLogsEnabled(context: Context, enabled: Boolean) {
        logsEnabled = enabled
    }

    fun getLogsEnabled(): Boolean = logsEnabled

    fun logDeviceInfo() {
        info(TAG, "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
    }

    private fun write(priority: Int, tag: String, message: String?, throwable: Throwable? = null) {
        if (!logsEnabled) return
        val text = if (throwable != null) "$message\n${Log.getStackTraceString(throwable)}" else "$message"
        Log.println(priority, tag, text)
    }

    fun v(tag: String, message: String?) = write(Log.VERBOSE, tag, message)
    fun d(tag: String, message: String?) = write(Log.DEBUG, tag, message)
    fun i(tag: String, message: String?) = write(Log.INFO, tag, message)
    fun w(tag: String, message: String?) = write(Log.WARN, tag, message)
    fun e(tag: String, message: String?, throwable: Throwable? = null) = write(Log.ERROR, tag, message, throwable)

    fun verbose(tag: String, message: String?) = v(tag, message)
    fun trace(message: String?) = v(TAG, message)

    fun debug(message: String?) = d(TAG, message)
    fun debug(tag: String, message: String?) = d(tag, message)
    fun debugWithTag(tag: String, message: String?) = d(tag, message)
    fun logd(tag: String, message: String?) = d(tag, message)
    fun log(message: String?) = d(TAG, message)
    fun log(tag: String, message: String?) = d(tag, message)
    fun logWithTag(tag: String, message: String?) = d(tag, message)
    fun logMessage(message: String?) = d(TAG, message)

    fun info(message: String?) = i(TAG, message)
    fun info(tag: String, message: String?) = i(tag, message)
    fun infoWithTag(tag: String, message: String?) = i(tag, message)
    fun logi(tag: String, message: String?) = i(tag, message)

    fun warn(message: String?) = w(TAG, message)
    fun warn(tag: String, message: String?) = w(tag, message)
    fun warning(message: String?) = w(TAG, message)
    fun warning(tag: String, message: String?) = w(tag, message)

    fun error(message: String?) = e(TAG, message)
    fun error(tag: String, message: String?, throwable: Throwable? = null) = e(tag, message, throwable)
    fun logError(message: String?) = e(TAG, message)
}
