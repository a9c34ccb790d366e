/*
 * Internal contract for handlers that report availability and resolve calls, with success
 * defaulting to true.
 */
package app.karma

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal interface SimpleMethodCallHandler {
    fun isAvailable(): Boolean
    fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result, success: Boolean = true): Boolean
}
