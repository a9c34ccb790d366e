/*
 * Bridges a Flutter method channel to native Android work: it starts, stops or backgrounds
 * EvrovioBackgroundService, returns the sensitive app config to Dart, saves a theme mode, and
 * attaches an extended communication helper. The engine lifecycle callbacks create the channel and
 * keep the engine and messenger that later calls rely on. The activity callbacks track the current
 * activity and move the extended helper between activities. Each channel call goes through
 * resolveWithPrimaryEvrovio, whose list of flags decides whether onMethodCall answers
 * notImplemented. The engine is shared with the background service through FlutterEngineCache
 * under a fixed key: it is put there on service start and removed on engine detach.
 */
package com.lantavia.evrovio

import android.content.Context
import android.content.Intent
import app.config.service.SensitiveAppConfigService
import app.config.service.UiConfigSettingsService
import com.lantavia.evrovio.background_service.EvrovioBackgroundService
import com.lantavia.evrovio.model.app_config.SensitiveAppConfig
import com.lantavia.evrovio.model.method.commands.EvrovioPrimaryMethods
import com.lantavia.evrovio.model.method.commands.EvrovioPrimaryMethods.DETACH_SERVICE_FROM_FOREGROUND
import com.lantavia.evrovio.model.method.commands.EvrovioPrimaryMethods.GET_SENSITIVE_APP_CONFIG
import com.lantavia.evrovio.model.method.commands.EvrovioPrimaryMethods.NOT_SUPPORTED
import com.lantavia.evrovio.model.method.commands.EvrovioPrimaryMethods.START_EXTENDED_COMMUNICATION
import com.lantavia.evrovio.model.method.commands.EvrovioPrimaryMethods.START_SERVICE_AND_UPDATE_FOREGROUND_NOTIFICATION
import com.lantavia.evrovio.model.method.commands.EvrovioPrimaryMethods.STOP_SERVICE
import com.lantavia.evrovio.model.method.commands.EvrovioPrimaryMethods.UPDATE_THEME_MODE_SETTING
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import evrovio.plugin.EvroVioPluginController
import plugin.EpaasBridgeHelper
import plugin.EpaasBridgeHelperImpl
import plugin.EpaasExtendedCommunicationHelper
import com.squareup.moshi.Moshi

/**
 * The Dart side must open a MethodChannel with this exact name, or its calls never reach
 * onMethodCall.
 */
private const val EVROVIO_PRIMARY_METHOD_CHANNEL = "evrovio_primary_channel"

class EvrovioPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener, KoinComponent {

    /**
     * Set in onAttachedToEngine; any service intent built before that would throw, because the
     * property is lateinit.
     */
    private lateinit var context: Context
    /**
     * Created in initPrimaryChannel; onDetachedFromEngine assumes it was initialized by an earlier
     * attach.
     */
    lateinit var primaryEvrovioChannel: MethodChannel

    /**
     * Non-null only between onAttachedToActivity and onDetachedFromActivity; its activity is what
     * the extended helper is attached to.
     */
    private var activityBinding: ActivityPluginBinding? = null
    private var flutterEngine: FlutterEngine? = null
    private var binaryMessenger: BinaryMessenger? = null
    /**
     * Becomes true once startExtendedCommunication has attached the helper to an engine, telling
     * the activity callbacks to carry the helper over to each new activity; it goes back to false
     * only when a detach reports no other activity holds the services.
     */
    private var extendedCommunicationNeedsReattach = false

    /**
     * Lazy, so the controller is built on first use, which may be the detach in
     * onDetachedFromEngine if extended communication never started.
     */
    private val extendedCommunicationHelper: EpaasExtendedCommunicationHelper by lazy { EvroVioPluginController() }
    private val bridgeHelper: EpaasBridgeHelper by lazy { EpaasBridgeHelperImpl() }
    /**
     * Koin-injected fields resolve on first access, not at construction.
     */
    private val securedPreferences: EncryptedSharedPreferencesHelper by inject()
    private val pluginService: Moshi by inject()
    private val sensitiveConfigService: SensitiveAppConfigService by inject()
    private val themeService: UiConfigSettingsService by inject()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "onAttachedToEngine - START")
        // The application context outlives activity recreation, so the service intents built from
        // it stay valid across rotations.
        context = flutterPluginBinding.applicationContext
        flutterEngine = flutterPluginBinding.flutterEngine
        binaryMessenger = flutterPluginBinding.binaryMessenger
        DebugLogger.i(
            PLUGIN_TAG, "onAttachedToEngine - for flutter engine instance: "
                    + flutterEngine
        )
        // The channel handler is registered before bridgeHelper attaches, so primary calls can
        // arrive as soon as the engine is attached.
        initPrimaryChannel(flutterPluginBinding)
        bridgeHelper.onAttachedToEngine(flutterPluginBinding)
        DebugLogger.i(PLUGIN_TAG, "onAttachedToEngine - DONE")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromEngine - START")
        // Unregistering first stops new channel calls from reaching a plugin that is being torn
        // down.
        primaryEvrovioChannel.setMethodCallHandler(null)
        // Must run while flutterEngine is still set, because it compares that engine with the
        // cached one; after it is nulled below, it would return early and leave the cache entry
        // behind.
        clearBackgroundServiceInteractionParams()
        flutterEngine?.let { flEngine -> extendedCommunicationHelper.detachFromEngine(flEngine) }
        bridgeHelper.onDetachedFromEngine(binding)
        DebugLogger.i(
            PLUGIN_TAG, "onDetachedFromEngine - clear local plugin flutter engine: "
                    + flutterEngine
        )
        flutterEngine = null
        binaryMessenger = null
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromEngine - DONE")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        DebugLogger.i(PLUGIN_TAG, "onMethodCall - Plugin service control: " + call.method)
        // resolveWithPrimaryEvrovio already answers the result for every method it handles, so this
        // method only has to reply for the unhandled case.
        var handled = resolveWithPrimaryEvrovio(call, result)
        for (handledValue in handled) {
            if (handledValue) {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "onMethodCall - Plugin control: : Resolved method: " + call.method
                )
                return
            }
        }

        // Reached when no flag is true, e.g. an unknown method name maps to NOT_SUPPORTED and
        // yields only false entries.
        result.notImplemented()
        DebugLogger.e(
            PLUGIN_TAG, "onMethodCall - Plugin control: Unsupported method: "
                    + call.method
        )
    }

    /**
     * ActivityAware, ActivityResultListener
     */

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "onAttachedToActivity")
        activityBinding = binding
        DebugLogger.i(
            PLUGIN_TAG,
            "onAttachedToActivity - for activity instance: " + activityBinding?.activity.toString()
        )
        // Registration makes onActivityResult receive this activity's results; it is undone in
        // onDetachedFromActivity.
        binding.addActivityResultListener(this@EvrovioPlugin)
        activityBinding?.activity?.let { activity ->
            DebugLogger.i(
                PLUGIN_TAG,
                "onAttachedToActivity - extendedCommunicationNeedsReattach: " + extendedCommunicationNeedsReattach
            )
            // The first attach happens in startExtendedCommunication, which passes the current
            // activity itself; this branch only reattaches to later activities.
            if (extendedCommunicationNeedsReattach) {
                extendedCommunicationHelper.attachToActivity(activity)
            }
        }
        DebugLogger.i(PLUGIN_TAG, "onAttachedToActivity - DONE")
    }

    override fun onDetachedFromActivity() {
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromActivity")
        activityBinding?.activity?.let { activity ->
            if (extendedCommunicationNeedsReattach) {
                val servicesAttachedToOtherActivity =
                    extendedCommunicationHelper.detachFromActivity(activity)
                // If the helper still serves another activity, the flag stays true so the next
                // onAttachedToActivity reattaches it.
                if (!servicesAttachedToOtherActivity) {
                    extendedCommunicationNeedsReattach = false
                }
            }
        }
        activityBinding?.removeActivityResultListener(this@EvrovioPlugin)
        DebugLogger.i(
            PLUGIN_TAG,
            "onDetachedFromActivity - clear local plugin activity: " + activityBinding?.activity.toString()
        )
        activityBinding = null
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromActivity - DONE")
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "onReattachedToActivityForConfigChanges")
        // A configuration change is handled as a full attach, so the extended helper moves to the
        // recreated activity.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromActivityForConfigChanges")
        // Runs the full detach, including the extended helper detach, so that the later reattach
        // starts from a clean state.
        onDetachedFromActivity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        DebugLogger.i(
            PLUGIN_TAG,
            "onActivityResult - Plugin requestCode " + requestCode + ", resultCode " + resultCode + ", data " + data
        )
        // Request codes below 5000 are not handled by this plugin
        if (requestCode < 5000) {
            DebugLogger.i(
                PLUGIN_TAG,
                "onActivityResult - not handled requestCode: " + requestCode + ", needs value greater than: 5000"
            )
            return false;
        }
        // Every code from 5000 up is forwarded, including ones this method then reports as
        // unhandled.
        extendedCommunicationHelper.onActivityResult(requestCode, resultCode, data?.extras)
        val validAppCodes = listOf<Int>(
            FIDO2_REQUEST_CODE_REGISTRATION_WITH_PIN,
            FIDO2_REQUEST_CODE_AUTHENTICATION_WITH_PIN
        )

        // Claims only 5300 and 5400; for example, 5100 is forwarded above but returns false, so
        // other listeners may still handle it.
        return validAppCodes.contains(requestCode)
    }

    /**
     * internal helpers
     */

    private fun resolveWithPrimaryEvrovio(
        call: MethodCall,
        result: MethodChannel.Result
    ): List<Boolean> {
        DebugLogger.i(PLUGIN_TAG, "resolveWithPrimaryEvrovio")
        // Collects one flag per match; onMethodCall treats the call as handled if any entry is
        // true.
        val found: ArrayList<Boolean> = arrayListOf()
        val method = EvrovioPrimaryMethods.fromString(call.method)
        if (method == NOT_SUPPORTED) {
            found += false
        }
        when (method) {
            START_EXTENDED_COMMUNICATION -> {
                // The Boolean from startExtendedCommunication is returned to Dart as is, so the
                // caller learns whether a messenger was available.
                val started = startExtendedCommunication()
                result.success(started)
                found += true
            }
            START_SERVICE_AND_UPDATE_FOREGROUND_NOTIFICATION -> {
                performStartService()
                result.success(true)
                found += true
            }
            STOP_SERVICE -> {
                val intent = Intent(context, EvrovioBackgroundService::class.java)
                intent.action = ACTION_STOP_EVROVIO_SERVICE
                context.stopService(intent)
                result.success(true)
                found += true
            }
            DETACH_SERVICE_FROM_FOREGROUND -> {
                val intent = Intent(context, EvrovioBackgroundService::class.java)
                intent.action = ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND
                // The detach request goes through startService so that the running service
                // receives the intent and its action.
                context.startService(intent)
                result.success(true)
                found += true
            }
            GET_SENSITIVE_APP_CONFIG -> {
                DebugLogger.d(PLUGIN_TAG, "Plugin received $GET_SENSITIVE_APP_CONFIG")
                val params = sensitiveConfigService.getSensitiveAppConfig()
                DebugLogger.d(PLUGIN_TAG, "$GET_SENSITIVE_APP_CONFIG returns $params")
                // The safe call means Dart receives null when the call on pluginService returns
                // null.
                val json = pluginService.adapter(SensitiveAppConfig::class.java)?.toJson(params)
                result.success(json)
                found += true
            }
            UPDATE_THEME_MODE_SETTING -> {
                DebugLogger.d(PLUGIN_TAG, "Plugin received UPDATE_THEME_MODE_SETTING")
                // A missing or non-String themeMode argument is passed on as an empty string
                // instead of failing the call.
                val invertedChoice = call.argument<Any>("themeMode") as? String ?: ""
                themeService.setThemeMode(invertedChoice)
                result.success(true)
                found += true
            }
            else -> {
                found += false
            }
        }
        return found
    }

    private fun initPrimaryChannel(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "initPrimaryChannel")
        primaryEvrovioChannel = MethodChannel(
            flutterPluginBinding.binaryMessenger, EVROVIO_PRIMARY_METHOD_CHANNEL
        )
        // This plugin instance handles every call on the channel, so one channel maps to one
        // engine attachment.
        primaryEvrovioChannel.setMethodCallHandler(this)
    }

    private fun clearBackgroundServiceInteractionParams() {
        DebugLogger.i(PLUGIN_TAG, "clearBackgroundServiceInteractionParams")
        val currentFlengine = flutterEngine
        // An engine that was never attached has no cache entry to clear.
        if (currentFlengine == null) {
            return
        }
        val sharedBackgroundEngine = FlutterEngineCache.getInstance()
            .get(FLUTTER_ENGINE_KEY_EVROVIO_BACKGROUND_FLUTTER_ENGINE)
        // The equality check removes the entry only when it holds this plugin's engine, so an
        // engine cached by another plugin instance stays in place.
        if (currentFlengine == sharedBackgroundEngine) {
            DebugLogger.i(
                PLUGIN_TAG,
                "clearBackgroundServiceInteractionParams - clear cached engine used for normal service interactions"
            )
            FlutterEngineCache.getInstance()
                .remove(FLUTTER_ENGINE_KEY_EVROVIO_BACKGROUND_FLUTTER_ENGINE)
        }
    }

    private fun performStartService() {
        DebugLogger.i(PLUGIN_TAG, "performStartService - plugin method handling START")
        // Cache this flutter engine instance for the background service
        DebugLogger.i(
            PLUGIN_TAG,
            "performStartService - save flutter engine to cache for service: " + flutterEngine
        )
        // The engine is cached before startService is called, so the entry already exists when the
        // start intent is sent.
        FlutterEngineCache.getInstance().put(
            FLUTTER_ENGINE_KEY_EVROVIO_BACKGROUND_FLUTTER_ENGINE,
            flutterEngine
        )
        Intent(context, EvrovioBackgroundService::class.java).also { intent ->
            intent.action = ACTION_START_EVROVIO_SERVICE
            context.startService(intent)
        }
        DebugLogger.i(PLUGIN_TAG, "performStartService - plugin method handling DONE")
    }

    private fun startExtendedCommunication(): Boolean {
        // Any exception from the attach is logged, and Dart receives false.
        try {
            DebugLogger.i(PLUGIN_TAG, "startExtendedCommunication - plugin method handling START")
            // Requires the binary messenger set in onAttachedToEngine.
            binaryMessenger?.let { nonNullBinaryMessenger ->

                flutterEngine?.let { nonNullEngine ->
                    extendedCommunicationHelper.attachToEngine(
                        context.getApplicationContext(),
                        nonNullBinaryMessenger,
                        nonNullEngine,
                        activityBinding?.activity
                    )
                    // Set only after the attach call returns without throwing, so a failed attach
                    // never triggers reattachment in later activity callbacks.
                    extendedCommunicationNeedsReattach = true
                }

                DebugLogger.i(
                    PLUGIN_TAG,
                    "startExtendedCommunication - plugin method handling DONE"
                )
                // Returns true whenever a messenger exists, even if flutterEngine is null and the
                // attach above was skipped.
                return true
            }
            DebugLogger.d(
                PLUGIN_TAG,
                "startExtendedCommunication - cannot start no binary messenger available"
            )
        } catch (e: Exception) {
            DebugLogger.i(PLUGIN_TAG, "startExtendedCommunication - exception - $e")
        }
        return false
    }

    companion object {
        /**
         * The same key is used to store the engine in performStartService and to remove it in
         * clearBackgroundServiceInteractionParams.
         */
        private const val FLUTTER_ENGINE_KEY_EVROVIO_BACKGROUND_FLUTTER_ENGINE = "evrovio_background_isolate_flutter_engine"
        private const val ACTION_START_EVROVIO_SERVICE = "ACTION_START_EVROVIO_SERVICE"
        private const val ACTION_STOP_EVROVIO_SERVICE = "ACTION_STOP_EVROVIO_SERVICE"
        private const val ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND = "ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND"
        /**
         * Both codes are at or above the 5000 threshold in onActivityResult, so they pass its
         * early check.
         */
        private const val FIDO2_REQUEST_CODE_REGISTRATION_WITH_PIN = 5300
        private const val FIDO2_REQUEST_CODE_AUTHENTICATION_WITH_PIN = 5400
    }

}
