package com.evdavel.oabd.oabd

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/**
 * Calls a method channel as Dart would and gives its one answer: "success <value>", "error <code>" or
 * "notImplemented"; an answer that comes from a worker thread is waited for up to ten seconds.
 */
fun BinaryMessenger.answerTo(channel: String, method: String, arguments: Any? = null): String {
    val answers = java.util.Collections.synchronizedList(mutableListOf<String>())
    invokeFromDart(channel, method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) {
            answers += "success $result"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answers += "error $errorCode"
        }

        override fun notImplemented() {
            answers += "notImplemented"
        }
    })
    val deadline = System.currentTimeMillis() + 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (answers.isNotEmpty()) break
        Thread.sleep(20)
    } while (System.currentTimeMillis() < deadline)
    return answers.single()
}
