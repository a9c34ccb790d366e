/*
 * Connects a Flutter method channel to the autofill code and feeds launch intents into the
 * parsed-structure handling. On engine attachment it makes sure the global dependency container is
 * running, resolves its collaborators from it, and forwards every channel call to
 * AutofillMethodChannel along with the current activity and application context. The activity is
 * tracked through the attach, detach and config-change callbacks, and each attachment inspects the
 * activity's intent for feature data.
 */
package loki.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.autofill4.getFeatureName
import app.autofill5.AutofillHandler
import org.koin.core.context.GlobalContext
import app.koin.KoinBootstrap
import org.koin.core.component.KoinComponent
import autofill.channel.AutofillMethodChannel
import autofill.parsed.ParsedStructureManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.launch
import dispatcher.DispatcherManager

class LokiMobilePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, KoinComponent {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Null while no activity is attached, so method calls in that window receive a null activity.
     */
    private var activity: Activity? = null // Store the activity here

    private lateinit var methodHandler: AutofillMethodChannel
    private lateinit var parsedStructureManager: ParsedStructureManager
    private lateinit var dispatcherManager: DispatcherManager
    
    override fun onMethodCall(call: MethodCall, result: Result) {
        methodHandler.handleMethodCall(call, result, activity, context)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        // The container counts as started only if it exists and can resolve an AutofillHandler;
        // otherwise KoinBootstrap.start runs before anything is fetched.
        val koinAppStarted = GlobalContext.getOrNull()?.getOrNull<AutofillHandler>() != null

        if (!koinAppStarted) {
            KoinBootstrap.start(this.context)
        }
        // These lookups fill the lateinit fields, and the channel handler is registered only
        // afterwards, so onMethodCall cannot run before the fields are set.
        val koin = GlobalContext.get()
        methodHandler = koin.get<AutofillMethodChannel>()
        parsedStructureManager = koin.get<ParsedStructureManager>()
        dispatcherManager = koin.get<DispatcherManager>()
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "loki_mobile_plugin")
        channel.setMethodCallHandler(this)
        
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activity?.intent?.let { intent ->
            handleFeatureData(intent)
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Re-running onAttachedToActivity also re-reads the intent, so a capture session is
        // restored again after each configuration change.
        onAttachedToActivity(binding)
    }

    private fun handleFeatureData(intent: Intent) {
        // A missing feature name becomes an empty string, which is still passed to setFeatureType
        // below.
        val featureName = intent.getFeatureName()  ?: ""
        val captureSession = intent.getStringExtra("capture_session")
        
        if (featureName == "capture_data" && captureSession != null) {
            // Restoring runs in a coroutine on the dispatcher scope, so setFeatureType below can
            // run before the restore finishes.
            dispatcherManager.scope.launch {
                parsedStructureManager.restoreFeatureData(captureSession)
            }
        }

        parsedStructureManager.setFeatureType(featureName)
    }

}
