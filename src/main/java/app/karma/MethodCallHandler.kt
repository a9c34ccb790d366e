/*
 * Synchronous resolver contract; returns whether the call was handled.
 */
package app.karma

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

fun interface MethodCallHandler {
    fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean
}
