/*
 * Declares one hook that takes a Flutter method call, its result and a p0_2, and returns a
 * Boolean.
 */
package app.karma

import c50.p0_2
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface MethodCallResolver {
    fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        coroutineScope: p0_2
    ): Boolean
}
