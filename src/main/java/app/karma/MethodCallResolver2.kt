/*
 * Contract for resolvers that take a platform method call and report whether they handled it.
 */
package app.karma

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result as MethodResult

interface MethodCallResolver2 {

    /**
     * Attempts to resolve a platform call.
     *
     * @return true when call was handled, false otherwise
     */
    fun resolveMethodCall(call: MethodCall, result: MethodResult): Boolean
}
