/*
 * A handler of the host activity's method channel. handleMethodCall gets each call with the
 * activity and the channel it came on, and returns false when the method is not its own, so the
 * next handler can take it; a true return means it has answered the result or will answer later.
 */
package yw

import androidx.activity.ComponentActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface ActivityPlugin {
    fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        channel: MethodChannel?
    ): Boolean
}
