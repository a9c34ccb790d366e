/*
 * Declares one hook that takes a Flutter method call, its result and a CoroutineScope, and returns a
 * Boolean.
 */
package app.karma

import kotlinx.coroutines.CoroutineScope
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface MethodCallResolver {
    fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        coroutineScope: CoroutineScope
    ): Boolean
}
