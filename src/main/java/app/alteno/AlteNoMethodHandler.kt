/*
 * Answers channel method calls for limited communication by mapping the method name to an enum and
 * routing to handlers that reply through the supplied result. Credential and device-id calls are
 * passed straight to the bridge's cancelPendingCalls and processPendingCalls, while the module
 * check consults the app config and then the parsed subscription list. After dispose, new calls
 * and late subscription callbacks answer with an error instead of a value.
 */
package app.alteno

import app.config.service.AppConfigService
import app.karma.EvrovioBridge
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCall
import com.lantavia.evrovio.model.method.commands.AlteNoMethods
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SubscriptionUtils

internal class AlteNoMethodHandler(private val evrovioCommonRepository: EvrovioBridge,
                               private val appConfigService: AppConfigService): MethodChannel.MethodCallHandler {
    /**
     * Once set it is never cleared, so a disposed handler cannot be reused.
     */
    private var disposed = false

    fun dispose() {
        disposed = true
    }

    private fun handleGetCredentials(result: MethodChannel.Result) {
        evrovioCommonRepository.cancelPendingCalls(result)
    }

    private fun handleGetDeviceId(result: MethodChannel.Result) {
        evrovioCommonRepository.processPendingCalls(result)
    }

    private fun handleIsPmModuleActive(result: MethodChannel.Result) {
        try {
            DebugLogger.i(PLUGIN_TAG, "isPmModuleActiveWithSubscription")
            // Without the "securepass" partner module the call answers false at once and skips the
            // subscription lookup.
            if(!appConfigService.isPartnerModule("securepass")) {
                result.success(false)
                DebugLogger.w(PLUGIN_TAG, "handleIsPmModuleActiveWithActiveSubs2: no pm module")
                return
            }

            // The list arrives in a callback, so disposal is checked again there; a handler
            // disposed in between replies with an error instead.
            evrovioCommonRepository.listParsedSubscriptions { subsList ->
                if(disposed) {
                    result.error("0", "AlteNoMethodHandler is already disposed", null)
                    return@listParsedSubscriptions
                }
                result.success(SubscriptionUtils.checkIsSubscriptionActive("securepass", subsList, appConfigService.getPartnerId(), false))
            }

        } catch (e: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Error raised while checking pm status and subscription", e)
            // After disposal no error is sent, so the exception is only logged.
            if(!disposed) {
                result.error("0",  "Error raised while checking pm status and subscription", e)
            }
        }

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if(disposed) {
            result.error("0", "AlteNoMethodHandler is already disposed", null)
            return
        }
        // The raw method string is mapped once, and each known value selects exactly one handler.
        val method = AlteNoMethods.fromString(call.method)
        when(method) {
            AlteNoMethods.GET_CREDENTIALS -> handleGetCredentials(result)
            AlteNoMethods.GET_DEVICE_ID -> handleGetDeviceId(result)
            AlteNoMethods.IS_PM_MODULE_ACTIVE_WITH_SUBS -> handleIsPmModuleActive(result)
            AlteNoMethods.NOT_SUPPORTED -> {
                DebugLogger.i(PLUGIN_TAG, "Not supported method called: ${call.method}")
                result.notImplemented()
            }
        }
    }

}
