/*
 * Routes method-channel calls to the first registered MethodHandler that claims the method name.
 * If no handler claims it, a few built-in queries run against ParsedStructureManager instead. For
 * autofill and cancelAutofill, the handler also gets a callback that unloads the parsed structure.
 * Calls that no handler and no built-in branch match are answered with notImplemented.
 */
package autofill.channel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.cache.handler.MethodHandler
import autofill.parsed.ParsedStructureManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class AutofillMethodChannel(
    private val methodHandlers: List<MethodHandler>,
    private val parsedStructureManager: ParsedStructureManager
) {
    fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        context: Context
    ) {
        val autofillCalls = listOf(
            "autofill",
            "cancelAutofill"
        )

        // Stays null for every other method, so those handlers get no unload callback.
        var externalListener: (() -> Unit)? = null

        if (autofillCalls.contains(call.method)) {
            externalListener = { parsedStructureManager.onUnloadParsedStructure() }
        }

        // find returns the first match, so the order of the list decides which handler wins when
        // two claim the same name.
        val handler = methodHandlers.find { it.getMethodNames().contains(call.method) }

        handler?.let {
            handler.handleMethodCall(call, result, activity, context, externalListener)
            // Once a handler matches, dispatch ends here and the built-in branches below are never
            // reached.
            return
        }

        // captureInfoDone and openBrowser reply with null through result once their work is done.
        when (call.method) {
            "captureInfoDone" -> {
                clearStructure()
                result.success(null)
            }
            "isInAutofillFlow" -> isInAutofillFlow(result)
            "getFeatureData" -> getFeatureData(result)
            "openBrowser" -> {
                openBrowser(context, call)
                result.success(null)
            }
            "isInDataCapturingFlow" -> isInDataCapturingFlow(result)
            else -> result.notImplemented()
        }
    }

    private fun clearStructure() {
        parsedStructureManager.onUnloadParsedStructure()
    }

    private fun getFeatureData(result: MethodChannel.Result) {
        result.success(parsedStructureManager.getFeatureDataMap())
    }

    private fun isInAutofillFlow(result: MethodChannel.Result) {
        // Compares the feature type as a plain string. Any other value gives false.
        result.success(parsedStructureManager.getFeatureType() == "autofill")
    }

    private fun isInDataCapturingFlow(result: MethodChannel.Result) {
        result.success(parsedStructureManager.getFeatureType() == "capture_data")
    }

    private fun openBrowser(context: Context, call: MethodCall) {
        // The type is checked first, so a missing url or one that is not a String does nothing.
        if (call.argument<Any>("url") is String) {
            val url = call.argument<String>("url") ?: ""
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            // NEW_TASK is needed because context may not be an Activity. Android rejects starting
            // an activity from a non-Activity context without this flag.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
