/*
 * Routes Flutter method-channel cloud requests to a ConnectApiService and turns each response into
 * a channel reply. resolveMethodCall maps the call name to a ConnectApiMethods value and returns
 * false for anything it does not handle, so the caller can try another resolver. For a handled
 * name it launches the work on Dispatchers.IO in the caller's scope and returns true at once. Both
 * branches read the same arguments, fill in empty values when one is missing or has the wrong
 * type, and reply with success only for a 2xx response.
 */
package app.karma

import com.lantavia.evrovio.datasource.services.commands.ConnectApiService
import com.lantavia.evrovio.model.error.EvrovioCommonErrorType
import com.lantavia.evrovio.model.method.commands.ConnectApiMethods
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConnectApiHandler(
    private val service: ConnectApiService,
) : MethodCallResolver {
    /**
     * The return value only says whether the call was recognized; the MethodChannel.Result is
     * answered later, from the service callback or the catch block.
     */
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result, externalScope: CoroutineScope): Boolean {
        val method = ConnectApiMethods.fromString(call.method)
        if (method === ConnectApiMethods.NOT_SUPPORTED) {
            return false
        }

        when (method) {
            ConnectApiMethods.CLOUD_REQUEST -> {
                externalScope.launch(Dispatchers.IO) {
                    try {
                        // A missing or non-String argument becomes an empty string rather than
                        // failing; for example, a host passed as 42 is sent as empty.
                        val host = call.argument<Any?>("host") as? String ?: ""
                        val serviceName = call.argument<Any?>("service") as? String ?: ""
                        val method = call.argument<Any?>("method") as? String ?: ""
                        // params is wrapped in a JSONObject only when it arrives as a map; any
                        // other type, or no value, gives an empty JSONObject.
                        val params = (call.argument<Any?>("params") as? Map<*, *>)?.let { JSONObject(it) } ?: JSONObject()

                        service.request(host, serviceName, method, params) { response ->
                            DebugLogger.i("$PLUGIN_TAG cloudRequest", "response code: ${response?.httpResponseCode}, plainTextResponse: ${response?.plainTextResponse}")
                            if (response != null) {
                                val responseCode = response.httpResponseCode
                                // Only codes 200 through 299 count as success: 204 replies with
                                // the body, or an empty string if there is none, while 404 becomes
                                // an HTTP error with the code in its message.
                                if (responseCode in 200..299) {
                                    result.success(response.plainTextResponse ?: "")
                                } else {
                                    result.error(EvrovioCommonErrorType.HTTP.code, "HTTP error code $responseCode", null)
                                }
                            } else {
                                // A null response from the service is reported with the generic
                                // unknown-error code.
                                result.error(EvrovioCommonErrorType.UNKNOWN_ERROR.code, "Error code -152", null)
                            }
                        }
                    } catch (e: Exception) {
                        // Exceptions thrown while reading arguments or by the service call itself
                        // are logged and reported as an unknown error.
                        DebugLogger.e("$PLUGIN_TAG cloudRequest", "error", e)
                        result.error(EvrovioCommonErrorType.UNKNOWN_ERROR.code, "Error code -152", null)
                    }
                }
            }

            ConnectApiMethods.CLOUD_REQUEST_DO_REST -> {
                externalScope.launch(Dispatchers.IO) {
                    try {
                        val host = call.argument<Any?>("host") as? String ?: ""
                        val serviceName = call.argument<Any?>("service") as? String ?: ""
                        val method = call.argument<Any?>("method") as? String ?: ""
                        val params = (call.argument<Any?>("params") as? Map<*, *>)?.let { JSONObject(it) } ?: JSONObject()
                        // doRest defaults to false when it is absent or not a Boolean, and is
                        // passed through to requestDoRest.
                        val isDoRest = call.argument<Any?>("doRest") as? Boolean ?: false

                        service.requestDoRest(host, serviceName, method, params, isDoRest) { response ->
                            externalScope.launch(Dispatchers.Main) {
                                // This runs inside a coroutine on Dispatchers.Main, so the reply
                                // below goes out on the main thread whatever thread the service
                                // calls back on.
                                DebugLogger.i("$PLUGIN_TAG cloudRequestDoRest", "response code: ${response?.httpResponseCode}, plainTextResponse: ${response?.plainTextResponse}")
                                if (response != null) {
                                    val responseCode = response.httpResponseCode
                                    if (responseCode in 200..299) {
                                        result.success(response.plainTextResponse ?: "")
                                    } else {
                                        result.error(EvrovioCommonErrorType.HTTP.code, "HTTP error code $responseCode", null)
                                    }
                                } else {
                                    result.error(EvrovioCommonErrorType.UNKNOWN_ERROR.code, "Error code -152", null)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        DebugLogger.e("$PLUGIN_TAG cloudRequestDoRest", "error", e)
                        result.error(EvrovioCommonErrorType.UNKNOWN_ERROR.code, "Error code -152", null)
                    }
                }
            }

            else -> return false
        }
        // Reached only for handled methods, before any reply has been sent.
        return true
    }
}
