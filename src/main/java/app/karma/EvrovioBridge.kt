/*
 * Internal contract for the bridge between Flutter method calls and the subscription SDK. It
 * covers fetching and listing subscriptions, taking activity results, resolving channel calls
 * within a plugin coroutine scope, and processing or cancelling pending calls through a result.
 */
package app.karma

import android.app.Activity
import android.os.Bundle
import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException

internal interface EvrovioBridge {
    @Throws(InterruptedException::class)
    fun fetchSubscriptions(): EvroVioResponse<Any, EvroVioError>
    fun listParsedSubscriptions(refresh: Boolean = false, callback: (List<Subscription>) -> Unit)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?): Boolean
    /**
     * May throw JSONException; forceRefresh defaults to true, unlike refresh in
     * listParsedSubscriptions.
     */
    @Throws(JSONException::class)
    fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        forceRefresh: Boolean = true,
        pluginScope: CoroutineScope
    ): Boolean
    fun processPendingCalls(result: MethodChannel.Result)
    fun cancelPendingCalls(result: MethodChannel.Result)
}
