/*
 * Contract for a group of platform-channel methods. getMethodNames lists the names a handler
 * claims, and handleMethodCall answers one call, given a possibly null activity, a context and an
 * optional callback.
 */
package app.cache.handler

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface MethodHandler {
    /**
     * Returns set of method names this handler can process
     */
    fun getMethodNames(): Set<String>

    /**
     * Handle the method call
     */
    fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        context: Context,
        callback: (() -> Unit)?,
    )
}
