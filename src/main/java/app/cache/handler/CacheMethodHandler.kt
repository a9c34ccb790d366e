/*
 * Handles Flutter method-channel calls that save or clear two native stores: autofill field groups
 * and selectors. Each call launches a coroutine on the dispatcher manager's scope and answers the
 * channel result exactly once, with true on success or an error code on any exception. The two
 * update calls do their work on the background dispatcher and reply on the callback dispatcher.
 * The two clear calls run and reply on the scope's own context.
 */
package app.cache.handler

import android.app.Activity
import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import dispatcher.DispatcherManager
import autofill3.MethodChannelSelector
import credentials.AutofillStore
import credentials.SelectorStore

class CacheMethodHandler(
    private val nativeSecretRepository: AutofillStore,
    private val selectorRepository: SelectorStore,
    private val dispatcherManager: DispatcherManager
) : MethodHandler {

    /**
     * This set must list the same names that handleMethodCall dispatches on.
     */
    override fun getMethodNames(): Set<String> = setOf(
        METHOD_UPDATE_NATIVE_CACHE,
        METHOD_CLEAR_NATIVE_CACHE,
        METHOD_UPDATE_SELECTORS,
        METHOD_CLEAR_SELECTORS
    )

    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        context: Context,
        onMainPassActivityFinishCallback: (() -> Unit)?
    ) {
        // An unknown method name is answered with notImplemented and starts no coroutine.
        when (call.method) {
            METHOD_CLEAR_NATIVE_CACHE -> clearNativeCache(result)
            METHOD_UPDATE_SELECTORS -> updateSelectors(call, result)
            METHOD_UPDATE_NATIVE_CACHE -> updateNativeCache(call, result)
            METHOD_CLEAR_SELECTORS -> clearSelectors(result)
            else -> result.notImplemented()
        }
    }

    private fun clearNativeCache(result: MethodChannel.Result) {
        // No dispatcher is passed here, so the store is cleared and the result is answered on the
        // scope's default context.
        dispatcherManager.scope().launch {
            try {
                nativeSecretRepository.clear()
                result.success(true)
            } catch (e: Exception) {
                // The error code differs for each method, so the caller can tell which operation
                // failed.
                result.error("CLEAR_NATIVE_CACHE_ERROR", e.message, null)
            }
        }
    }

    private fun clearSelectors(result: MethodChannel.Result) {
        dispatcherManager.scope().launch {
            try {
                selectorRepository.clear()
                result.success(true)
            } catch (e: Exception) {
                result.error("CLEAR_SELECTORS_ERROR", e.message, null)
            }
        }
    }

    private fun updateNativeCache(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // The save runs on the background dispatcher, and each reply is switched to the callback
        // dispatcher with withContext.
        dispatcherManager.scope().launch(dispatcherManager.backgroundDispatcher()) {
            try {
                // If the data argument is missing, nothing is saved, but the call still reports
                // success.
                call.argument<List<Map<String, Any?>>>(KEY_DATA)
                    ?.let { nativeSecretRepository.saveAutofillFieldGroups(it) }

                withContext(dispatcherManager.callbackDispatcher()) {
                    result.success(true)
                }
            } catch (e: Exception) {
                withContext(dispatcherManager.callbackDispatcher()) {
                    result.error("UPDATE_NATIVE_CACHE_ERROR", e.message, null)
                }
            }
        }
    }

    private fun updateSelectors(call: MethodCall, result: MethodChannel.Result) {
        dispatcherManager.scope().launch(dispatcherManager.backgroundDispatcher()) {
            try {
                // A missing selectors argument also skips the save and still answers true.
                call.argument<String>(KEY_SELECTORS)?.let {
                    val selectorsType = object : TypeToken<List<MethodChannelSelector>>() {}.type
                    val methodChannelSelectors =
                        Gson().fromJson<List<MethodChannelSelector>>(it, selectorsType)
                            ?: emptyList()
                    val selectorData = methodChannelSelectors.map { mcs -> mcs.toSelector() }
                    selectorRepository.saveSelectors(selectorData)
                }

                withContext(dispatcherManager.callbackDispatcher()) {
                    result.success(true)
                }
            } catch (e: Exception) {
                // A JSON parse exception or a failed save both end here.
                withContext(dispatcherManager.callbackDispatcher()) {
                    result.error("UPDATE_SELECTORS_ERROR", e.message, null)
                }
            }
        }
    }

    /**
     * These strings are the method names and argument keys that the channel caller must send
     * exactly.
     */
    companion object {
        private const val METHOD_UPDATE_NATIVE_CACHE = "updateNativeCache"
        private const val METHOD_CLEAR_NATIVE_CACHE = "clearNativeCache"
        private const val METHOD_UPDATE_SELECTORS = "updateSelectors"
        private const val METHOD_CLEAR_SELECTORS = "clearSelectors"
        private const val KEY_DATA = "data"
        private const val KEY_SELECTORS = "selectors"
    }
}
