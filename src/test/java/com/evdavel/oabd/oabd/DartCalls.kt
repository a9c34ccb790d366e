package com.evdavel.oabd.oabd

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Calls a method channel as Dart would and gives its one answer: "success <value>", "error <code>" or "notImplemented". */
fun BinaryMessenger.answerTo(channel: String, method: String, arguments: Any? = null): String {
    val answers = mutableListOf<String>()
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
    shadowOf(Looper.getMainLooper()).idle()
    return answers.single()
}
