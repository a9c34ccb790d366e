/*
 * Connects a Flutter engine to the native security SDK layer. One method channel named evrovio and
 * seven event channels link Dart code to resolvers, repositories and data-flow managers obtained
 * through inject. attachToEngine must run first: it builds the stream handlers, records which
 * optional SDKs are available, registers the channels and only then marks the controller attached.
 * Each incoming method call is offered to five fixed resolvers and then to every enabled
 * optional-SDK repository, and it is answered notImplemented only when none of them claims it.
 * When Dart listens to or cancels an event channel, the matching handler passes a wrapped sink, or
 * null, to one or two data-flow managers, and detachFromEngine reverses all of this for the same
 * engine.
 */
package evrovio.plugin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.dataflow.DataFlowManager
import app.dependencies.SdkDependenciesRepository
import app.karma.EvrovioBridge
import app.karma.MethodCallResolver
import app.karma.MethodCallResolver2
import app.karma.SimpleMethodCallHandler
import app.karma.MethodCallHandler
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AccountPrivacyRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AntiTheftRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AntimalwareRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AppAnomalyRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AppLockRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.CalendarProtectionRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.BelbeDexRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.DigitalIdentityProtectionRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.ManagementRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.ParentalControlRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.ZenlaVexRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.VpnFeatureRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.FentaRelRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.WebSecurityRepository
import com.lantavia.evrovio.model.dependencies.SdkDependencyType
import com.lantavia.evrovio.model.dependencies.SdkDependencyType.*
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.MainThreadEventSink
import com.lantavia.evrovio.util.PLUGIN_TAG
import org.koin.java.KoinJavaComponent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import plugin.EpaasExtendedCommunicationHelper

/**
 * Holds per-engine state in plain mutable fields, so one instance serves one attached engine at a
 * time. A new attachToEngine overwrites the stored engine, activity, handlers and channels rather
 * than keeping several side by side.
 */
class EvroVioPluginController :
    EpaasExtendedCommunicationHelper,
    MethodChannel.MethodCallHandler {
    private var methodChannel: MethodChannel? = null
    /**
     * Each event channel below stays null until attachToEngine creates it in
     * initAutomatedSdkEventsChannel or initCallbacksEventsChannel.
     */
    private var automatedSdkEventsChannel: EventChannel? = null
    private var userAccountEventsChannel: EventChannel? = null
    private var pushNotificationsEventsChannel: EventChannel? = null
    private var antimalwareEventsChannel: EventChannel? = null
    private var zenlaVexEventsChannel: EventChannel? = null
    private var vpnEventsChannel: EventChannel? = null
    private var callbacksEventsChannel: EventChannel? = null

    /**
     * Each handler forwards the sink it gets from Flutter to one or two data-flow managers.
     * attachToEngine builds them before creating the channels, so the channels receive non-null
     * handlers.
     */
    private var mainEventsHandler: EventsStreamHandler? = null
    private var userAccountEventsHandler: EventsStreamHandler? = null
    private var pushNotificationsEventsHandler: EventsStreamHandler? = null
    private var antimalwareEventsHandler: EventsStreamHandler? = null
    private var zenlaVexEventsHandler: EventsStreamHandler? = null
    private var vpnEventsHandler: EventsStreamHandler? = null
    private var callbacksEventsHandler: EventsStreamHandler? = null
    /**
     * Compared in detachFromEngine so that a detach request for a different engine is ignored.
     */
    private var flutterEngine: FlutterEngine? = null
    private var context: Context? = null
    /**
     * Passed at call time to sdkResolver and to the antitheft, web protection, parental control
     * and VPN repositories. It is null when no activity is attached, so those calls then receive
     * null.
     */
    private var activity: Activity? = null
    /**
     * After attachToEngine this has a key for every SdkDependencyType except NOT_SUPPORTED. Before
     * that it is empty, so every optional SDK counts as disabled.
     */
    private val sdkEnabledMap: MutableMap<SdkDependencyType, Boolean> = mutableMapOf()

    /**
     * The same scope is handed to sdkResolver, secondaryResolver and the antimalware repository,
     * so work they launch shares one scope.
     */
    private val appCoroutineScope: AppCoroutineScope by KoinJavaComponent.inject<AppCoroutineScope>(AppCoroutineScope::class.java)
    private val dataFlowManagerProvider = KoinJavaComponent.inject<DataFlowManager>(DataFlowManager::class.java)
    /**
     * Reads the provider's value on every access instead of storing the manager in a field.
     */
    private val dataFlowManager get() = dataFlowManagerProvider.value
    private val sdkDependencyResolverProvider = KoinJavaComponent.inject<SdkDependenciesRepository>(SdkDependenciesRepository::class.java)
    private val sdkDependencyResolver get() = sdkDependencyResolverProvider.value

    /**
     * The providers are obtained when the controller is constructed. The getters below read each
     * provider's value at every use.
     */
    private val accountPrivacyRepositoryProvider = KoinJavaComponent.inject<AccountPrivacyRepository>(AccountPrivacyRepository::class.java)
    private val antimalwareRepositoryProvider = KoinJavaComponent.inject<AntimalwareRepository>(AntimalwareRepository::class.java)
    private val antiTheftRepositoryProvider = KoinJavaComponent.inject<AntiTheftRepository>(AntiTheftRepository::class.java)
    private val appLockRepositoryProvider = KoinJavaComponent.inject<AppLockRepository>(AppLockRepository::class.java)
    private val secondaryResolverProvider = KoinJavaComponent.inject<MethodCallResolver>(MethodCallResolver::class.java)
    private val sdkResolverProvider = KoinJavaComponent.inject<EvrovioBridge>(EvrovioBridge::class.java)
    private val mainResolverProvider = KoinJavaComponent.inject<SimpleMethodCallHandler>(SimpleMethodCallHandler::class.java)
    private val primaryResolverProvider = KoinJavaComponent.inject<MethodCallResolver2>(MethodCallResolver2::class.java)
    private val parentalControlRepositoryProvider = KoinJavaComponent.inject<ParentalControlRepository>(ParentalControlRepository::class.java)
    private val zenlaVexRepositoryProvider = KoinJavaComponent.inject<ZenlaVexRepository>(ZenlaVexRepository::class.java)
    private val fentaRelRepositoryProvider = KoinJavaComponent.inject<FentaRelRepository>(FentaRelRepository::class.java)
    private val belbeDexRepositoryProvider = KoinJavaComponent.inject<BelbeDexRepository>(BelbeDexRepository::class.java)
    private val appAnomalyRepositoryProvider = KoinJavaComponent.inject<AppAnomalyRepository>(AppAnomalyRepository::class.java)
    private val vpnFeatureRepositoryProvider = KoinJavaComponent.inject<VpnFeatureRepository>(VpnFeatureRepository::class.java)
    private val calendarProtectionRepositoryProvider = KoinJavaComponent.inject<CalendarProtectionRepository>(CalendarProtectionRepository::class.java)
    private val digitalIdentityProtectionRepositoryProvider = KoinJavaComponent.inject<DigitalIdentityProtectionRepository>(DigitalIdentityProtectionRepository::class.java)
    private val webSecurityRepositoryProvider = KoinJavaComponent.inject<WebSecurityRepository>(WebSecurityRepository::class.java)
    private val managementRepositoryProvider = KoinJavaComponent.inject<ManagementRepository>(ManagementRepository::class.java)
    private val optionalResolverProvider = KoinJavaComponent.inject<MethodCallHandler>(MethodCallHandler::class.java)

    private val accountPrivacyRepository get() = accountPrivacyRepositoryProvider.value
    private val antiTheftRepository get() = antiTheftRepositoryProvider.value
    private val antimalwareRepository get() = antimalwareRepositoryProvider.value
    private val appLockRepository get() = appLockRepositoryProvider.value
    private val secondaryResolver get() = secondaryResolverProvider.value
    private val sdkResolver get() = sdkResolverProvider.value
    private val mainResolver get() = mainResolverProvider.value
    private val primaryResolver get() = primaryResolverProvider.value
    private val parentalControlRepository get() = parentalControlRepositoryProvider.value
    private val zenlaVexRepository get() = zenlaVexRepositoryProvider.value
    private val fentaRelRepository get() = fentaRelRepositoryProvider.value
    private val belbeDexRepository get() = belbeDexRepositoryProvider.value
    private val appAnomalyRepository get() = appAnomalyRepositoryProvider.value
    private val vpnFeatureRepository get() = vpnFeatureRepositoryProvider.value
    private val calendarProtectionRepository get() = calendarProtectionRepositoryProvider.value
    private val digitalIdentityProtectionRepository get() = digitalIdentityProtectionRepositoryProvider.value
    private val webSecurityRepository get() = webSecurityRepositoryProvider.value
    private val managementRepository get() = managementRepositoryProvider.value
    private val optionalResolver get() = optionalResolverProvider.value

    companion object;

    /**
     * Set true at the end of attachToEngine and false at the start of detachFromEngine. It gates
     * detachFromEngine and the scan switch in callbacksEventsHandler; in the other handlers it
     * only chooses which log line is written.
     */
    private var isAttachedToEngine: AtomicBoolean = AtomicBoolean(false)

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Bundle?,
    ) {
        DebugLogger.i("$PLUGIN_TAG onActivityResult", "EvroVioPluginController requestCode $requestCode, resultCode $resultCode, data $data")
        // Only sdkResolver is told about activity results; the optional-SDK repositories never
        // receive them.
        sdkResolver.onActivityResult(requestCode, resultCode, data)
    }

    override fun attachToEngine(
        context: Context,
        binaryMessenger: BinaryMessenger,
        flutterEngine: FlutterEngine,
        activity: Activity?,
    ) {
        DebugLogger.i("$PLUGIN_TAG attachToEngine", "attachToEngine - extended communication - START")
        // Stored before any channel is registered, so the first call arriving from Dart already
        // sees this context and activity.
        this.context = context
        this.activity = activity
        this.flutterEngine = flutterEngine

        // The callback receives the MainThreadEventSink wrapper created in EventsStreamHandler, or
        // null when the stream is cancelled or reset.
        mainEventsHandler =
            EventsStreamHandler { eventSink: EventSink? ->
                DebugLogger.i(PLUGIN_TAG, "MainDataFlowManager - with eventSink: $eventSink")
                // Runs on both listen and cancel, so this manager's sink is replaced with null
                // when Dart stops listening.
                dataFlowManager.mainDataFlowManager.setEventSink(eventSink)
                // if this is not null, it means a call is made to onListen
                if (isAttachedToEngine.get() && eventSink != null) {
                    DebugLogger.i(PLUGIN_TAG, "MainDataFlowManager - isAttachedToEngine: $isAttachedToEngine with eventSink: $eventSink")
                } else {
                    DebugLogger.i(PLUGIN_TAG, "MainDataFlowManager - isAttachedToEngine: $isAttachedToEngine")
                }
            }

        pushNotificationsEventsHandler =
            EventsStreamHandler { eventSink: EventSink? ->
                DebugLogger.i(PLUGIN_TAG, "PushNotificationsDataFlowManager - with eventSink: $eventSink")
                dataFlowManager.pushNotificationDataFlowManager.setEventSink(eventSink)
                if (isAttachedToEngine.get() && eventSink != null) {
                    DebugLogger.i(PLUGIN_TAG, "PushNotificationsDataFlowManager - isAttachedToEngine: $isAttachedToEngine with eventSink: $eventSink")
                } else {
                    DebugLogger.i(PLUGIN_TAG, "PushNotificationsDataFlowManager - isAttachedToEngine: $isAttachedToEngine")
                }
            }

        userAccountEventsHandler =
            EventsStreamHandler { eventSink: EventSink? ->
                DebugLogger.i(PLUGIN_TAG, "UserAccountDataFlowManager - with eventSink: $eventSink")
                dataFlowManager.userAccountDataFlowManager.setEventSink(eventSink)
                if (isAttachedToEngine.get() && eventSink != null) {
                    DebugLogger.i(PLUGIN_TAG, "UserAccountDataFlowManager - isAttachedToEngine: $isAttachedToEngine with eventSink: $eventSink")
                } else {
                    DebugLogger.i(PLUGIN_TAG, "UserAccountDataFlowManager - isAttachedToEngine: $isAttachedToEngine")
                }
            }

        antimalwareEventsHandler =
            EventsStreamHandler { eventSink: EventSink? ->
                DebugLogger.i(PLUGIN_TAG, "antimalware / appAnomaly DataFlowManager - with eventSink: $eventSink")
                // Antimalware and app anomaly share one channel. Each manager whose flow is
                // supported gets the same sink, and an unsupported manager is left untouched.
                if (dataFlowManager.antimalwareDataFlowManager.isSupportedDataFlow()) {
                    dataFlowManager.antimalwareDataFlowManager.setForegroundEventsCommunicationParams(eventSink)
                }
                if (dataFlowManager.appAnomalyDataFlowManager.isSupportedDataFlow()) {
                    dataFlowManager.appAnomalyDataFlowManager.setForegroundEventsCommunicationParams(eventSink)
                }
                // Here the attached flag only chooses the log line; it does not gate the sink
                // hand-off above.
                if (isAttachedToEngine.get() && eventSink != null) {
                    if (dataFlowManager.antimalwareDataFlowManager.isSupportedDataFlow()) {
                        DebugLogger.i(PLUGIN_TAG, "AntimalwareDataFlowManager - isAttachedToEngine: $isAttachedToEngine with eventSink: $eventSink")
                    }
                    if (dataFlowManager.appAnomalyDataFlowManager.isSupportedDataFlow()) {
                        DebugLogger.i(PLUGIN_TAG, "AppAnomalyDataFlowManager - isAttachedToEngine: $isAttachedToEngine with eventSink: $eventSink")
                    }
                } else {
                    DebugLogger.i(PLUGIN_TAG, "antimalware / appAnomaly DataFlowManager - isAttachedToEngine: $isAttachedToEngine")
                }
            }

        zenlaVexEventsHandler =
            EventsStreamHandler { eventSink: EventSink? ->
                DebugLogger.i(PLUGIN_TAG, "zenlaVex / belbeDex DataFlowManager - with eventSink: $eventSink")
                // Scam alert and chat protection share one channel the same way: each supported
                // manager receives the same sink, or null.
                if (dataFlowManager.zenlaVexDataFlowManager.isSupportedDataFlow()) {
                    dataFlowManager.zenlaVexDataFlowManager.setForegroundEventsCommunicationParams(eventSink)
                }
                if (dataFlowManager.belbeDexDataFlowManager.isSupportedDataFlow) {
                    dataFlowManager.belbeDexDataFlowManager.setForegroundEventsCommunicationParams(eventSink)
                }
                if (isAttachedToEngine.get() && eventSink != null) {
                    if (dataFlowManager.zenlaVexDataFlowManager.isSupportedDataFlow()) {
                        DebugLogger.i(PLUGIN_TAG, "ZenlaVexDataFlowManager - isAttachedToEngine: $isAttachedToEngine with eventSink: $eventSink")
                    }
                    if (dataFlowManager.belbeDexDataFlowManager.isSupportedDataFlow) {
                        DebugLogger.i(PLUGIN_TAG, "BelbeDexDataFlowManager - isAttachedToEngine: $isAttachedToEngine with eventSink: $eventSink")
                    }
                } else {
                    DebugLogger.i(PLUGIN_TAG, "zenlaVex / belbeDex DataFlowManager - isAttachedToEngine: $isAttachedToEngine")
                }
            }

        vpnEventsHandler =
            EventsStreamHandler { eventSink: EventSink? ->
                DebugLogger.i(PLUGIN_TAG, "VpnDataFlowManager - with eventSink: $eventSink")
                // When the VPN flow is unsupported this callback does nothing at all, not even
                // logging.
                if (dataFlowManager.vpnDataFlowManager.isSupportedDataFlow()) {
                    dataFlowManager.vpnDataFlowManager.setForegroundEventsCommunicationParams(eventSink)
                    if (isAttachedToEngine.get() && eventSink != null) {
                        DebugLogger.i(PLUGIN_TAG, "VpnDataFlowManager - isAttachedToEngine: $isAttachedToEngine with eventSink: $eventSink")
                    } else {
                        DebugLogger.i(PLUGIN_TAG, "VpnDataFlowManager - isAttachedToEngine: $isAttachedToEngine")
                    }
                }
            }

        callbacksEventsHandler =
            EventsStreamHandler { eventSink: EventSink? ->
                DebugLogger.i(PLUGIN_TAG, "callbacksEventsStreamHandler - with eventSink: $eventSink")
                // This channel carries antimalware scan events. The sink is stored separately from
                // the foreground events sink set by antimalwareEventsHandler.
                if (dataFlowManager.antimalwareDataFlowManager.isSupportedDataFlow()) {
                    dataFlowManager.antimalwareDataFlowManager.setForegroundScanEventSinkCommunicationParams(eventSink)
                    // Unlike the other handlers, the attached flag changes behaviour here: the
                    // switch to the scan foreground flow happens only on a listen while attached.
                    // A null sink clears the scan sink without switching; leaving the foreground
                    // flow happens in detachFromEngine.
                    if (isAttachedToEngine.get() && eventSink != null) {
                        DebugLogger.i(PLUGIN_TAG, "AntimalwareDataFlowManager - SCAN - isAttachedToEngine: $isAttachedToEngine with eventSink: $eventSink")
                        dataFlowManager.antimalwareDataFlowManager.switchToScanForegroundDataFlow()
                    } else {
                        DebugLogger.i(PLUGIN_TAG, "callbacksEventsStreamHandler - isAttachedToEngine: $isAttachedToEngine")
                    }
                }
            }

        // map is used only for its side effect. Availability is sampled once per attach, so an SDK
        // that becomes available later gets no method calls until the next attachToEngine.
        // NOT_SUPPORTED never gets a key.
        SdkDependencyType.entries.map {
            if (it != NOT_SUPPORTED) {
                sdkEnabledMap[it] = sdkDependencyResolver.isSdkAvailable(it)
            }
        }

        // Must come after the handlers are built, because each channel is given the handler
        // field's current value at creation.
        initMethodChannel(binaryMessenger)
        initAutomatedSdkEventsChannel(binaryMessenger)
        initCallbacksEventsChannel(binaryMessenger)

        // Set only after every channel is registered. Until then, detachFromEngine returns early
        // even for this engine.
        isAttachedToEngine.set(true)

        DebugLogger.i("$PLUGIN_TAG attachToEngine", "attachToEngine - extended communication - DONE")
    }

    override fun attachToActivity(activity: Activity) {
        DebugLogger.i("$PLUGIN_TAG attachToActivity", "attachToActivity - extended communication")
        // Replaces any previous activity without a check. Later method calls pass this activity to
        // the resolvers.
        this.activity = activity
    }

    override fun detachFromActivity(activity: Activity): Boolean {
        // Only the currently stored activity is cleared. For example, detaching activity A after
        // attachToActivity(B) returns false and leaves B in place.
        if (activity == this.activity) {
            DebugLogger.i("$PLUGIN_TAG detachFromActivity", "detachFromActivity - extended communication - found activity to detach from")
            this.activity = null
            return true
        } else {
            DebugLogger.i("$PLUGIN_TAG detachFromActivity", "detachFromActivity - extended communication - skipped as not attached or attached to another activity")
        }
        return false
    }

    override fun detachFromEngine(flutterEngine: FlutterEngine) {
        // Returns early unless the flag is set and the engine is the one stored by attachToEngine.
        // A detach for a second engine therefore leaves this attachment running.
        if (!isAttachedToEngine(flutterEngine)) {
            DebugLogger.i("$PLUGIN_TAG detachFromEngine", "detachFromEngine - extended communication - skipped as not attached or attached to another engine")
            return
        }

        DebugLogger.i("$PLUGIN_TAG detachFromEngine", "detachFromEngine - extended communication")

        // Cleared before teardown, so the stream callbacks triggered by resetEventListener below
        // take their not-attached path.
        isAttachedToEngine.set(false)

        // The data flows move to background before their sinks are cleared further down.
        dataFlowManager.mainDataFlowManager.switchToBackground()
        dataFlowManager.pushNotificationDataFlowManager.switchToBackground()
        dataFlowManager.userAccountDataFlowManager.switchToBackground()
        // Unsupported optional flows are skipped, matching the isSupportedDataFlow checks in the
        // stream handlers.
        if (dataFlowManager.antimalwareDataFlowManager.isSupportedDataFlow()) {
            dataFlowManager.antimalwareDataFlowManager.switchToBackgroundDataFlow()
        }
        if (dataFlowManager.appAnomalyDataFlowManager.isSupportedDataFlow()) {
            dataFlowManager.appAnomalyDataFlowManager.switchToBackgroundDataFlow()
        }
        if (dataFlowManager.zenlaVexDataFlowManager.isSupportedDataFlow()) {
            dataFlowManager.zenlaVexDataFlowManager.switchToBackgroundDataFlow()
        }
        if (dataFlowManager.belbeDexDataFlowManager.isSupportedDataFlow) {
            dataFlowManager.belbeDexDataFlowManager.switchToBackgroundDataFlow()
        }
        if (dataFlowManager.vpnDataFlowManager.isSupportedDataFlow()) {
            dataFlowManager.vpnDataFlowManager.switchToBackgroundDataFlow()
        }

        // Removing the handlers stops Flutter from delivering further method calls and listen or
        // cancel events to this controller.
        methodChannel?.setMethodCallHandler(null)
        automatedSdkEventsChannel?.setStreamHandler(null)
        userAccountEventsChannel?.setStreamHandler(null)
        pushNotificationsEventsChannel?.setStreamHandler(null)
        antimalwareEventsChannel?.setStreamHandler(null)
        zenlaVexEventsChannel?.setStreamHandler(null)
        vpnEventsChannel?.setStreamHandler(null)
        callbacksEventsChannel?.setStreamHandler(null)

        // resetEventListener invokes each callback with null, which hands a null sink to the
        // corresponding data-flow managers.
        mainEventsHandler?.resetEventListener()
        pushNotificationsEventsHandler?.resetEventListener()
        userAccountEventsHandler?.resetEventListener()
        antimalwareEventsHandler?.resetEventListener()
        zenlaVexEventsHandler?.resetEventListener()
        vpnEventsHandler?.resetEventListener()
        callbacksEventsHandler?.resetEventListener()

        // Dropped here; a later attachToEngine builds fresh handlers before registering channels
        // again.
        mainEventsHandler = null
        userAccountEventsHandler = null
        antimalwareEventsHandler = null
        zenlaVexEventsHandler = null
        vpnEventsHandler = null
        callbacksEventsHandler = null

        DebugLogger.i("$PLUGIN_TAG detachFromEngine", "detachFromEngine - extended communication - DONE")
    }

    /**
     * Every resolver is called even after one has claimed the call, because both result lists are
     * fully built before anything checks them.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        DebugLogger.i("$PLUGIN_TAG onMethodCall", "onMethodCall: ${call.method}")

        val resolveResult =
            ArrayList<Boolean>().apply {
                // Mandatory resolvers run first, then the enabled optional-SDK repositories. For
                // example, with two optional SDKs enabled the list holds 5 + 2 = 7 entries.
                addAll(resolveWithMandatorySdks(call, result))
                addAll(resolveWithOptionalSdks(call, result))
            }

        // A true entry means some resolver claimed the method and took over replying on result. If
        // two resolvers claimed the same method, both would reply to one result, which Flutter
        // does not allow.
        if (resolveResult.any { it }) {
            DebugLogger.i("$PLUGIN_TAG onMethodCall", "Resolved method: ${call.method}")
            return
        }

        // Reached only when every entry is false. The list always holds at least the five
        // mandatory entries, even with no optional SDK enabled.
        result.notImplemented()
        DebugLogger.e("$PLUGIN_TAG onMethodCall", "Unsupported method: ${call.method}")
    }

    /**
     * Always returns exactly five results in this fixed order. The resolvers differ only in the
     * extra arguments they take, such as the activity and the coroutine scope.
     */
    private fun resolveWithMandatorySdks(
        call: MethodCall,
        result: MethodChannel.Result,
    ): List<Boolean> {
        DebugLogger.i("$PLUGIN_TAG resolveWithMandatorySdks", "resolveWithMandatorySdks")

        return arrayListOf<Boolean>().apply {
            add(
                sdkResolver.resolveMethodCall(
                    call,
                    result,
                    activity,
                    pluginScope = appCoroutineScope,
                ),
            )
            add(primaryResolver.resolveMethodCall(call, result))
            add(secondaryResolver.resolveMethodCall(call, result, appCoroutineScope))
            add(optionalResolver.resolveMethodCall(call, result))
            add(mainResolver.resolveMethodCall(call, result))
        }
    }

    /**
     * Consults only SDKs whose sdkEnabledMap entry is true; a missing entry counts as disabled.
     * The returned list holds one result per enabled SDK, in enum declaration order, and is empty
     * when none is enabled.
     */
    private fun resolveWithOptionalSdks(
        call: MethodCall,
        result: MethodChannel.Result,
    ): List<Boolean> {
        DebugLogger.i("$PLUGIN_TAG resolveWithOptionalSdks", "resolveWithOptionalSdks")

        return arrayListOf<Boolean>().apply {
            SdkDependencyType.entries.map {
                // Kotlin requires this when over the enum to cover every constant, so a new
                // SdkDependencyType will not compile until it gets a branch here.
                when (it) {
                    ANTITHEFT_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(
                                antiTheftRepository.resolveMethodCall(call, result, activity),
                            )
                        }
                    }

                    APP_LOCK_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(
                                appLockRepository.resolveMethodCall(call, result),
                            )
                        }
                    }

                    WEB_PROTECTION_DNS_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(fentaRelRepository.resolveMethodCall(call, result, activity))
                        }
                    }

                    PCAAS -> {
                        if (sdkEnabledMap[it] == true) {
                            add(parentalControlRepository.resolveMethodCall(call, result, activity))
                        }
                    }

                    ACCOUNT_PRIVACY_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(accountPrivacyRepository.resolveMethodCall(call, result))
                        }
                    }

                    SCAM_ALERT_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(
                                zenlaVexRepository.resolveMethodCall(call, result),
                            )
                        }
                    }

                    SCAN_SDK_ML_EVROVIO_RELEASE -> {
                        if (sdkEnabledMap[it] == true) {
                            add(antimalwareRepository.resolveMethodCall(call, result, appCoroutineScope))
                        }
                    }

                    APP_ANOMALY_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(
                                appAnomalyRepository.resolveMethodCall(call, result),
                            )
                        }
                    }

                    CHAT_PROTECTION_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(
                                belbeDexRepository.resolveMethodCall(call, result),
                            )
                        }
                    }

                    VPN_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(vpnFeatureRepository.resolveMethodCall(call, result, activity))
                        }
                    }

                    CALENDAR_PROTECTION_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(
                                calendarProtectionRepository.resolveMethodCall(call, result),
                            )
                        }
                    }

                    DIGITAL_IDENTITY_PROTECTION_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(
                                digitalIdentityProtectionRepository.resolveMethodCall(call, result),
                            )
                        }
                    }

                    WEB_SECURITY_SDK_EVROVIO_RELEASE -> {
                        if (sdkEnabledMap[it] == true) {
                            add(webSecurityRepository.resolveMethodCall(call, result))
                        }
                    }

                    MANAGEMENT_SDK -> {
                        if (sdkEnabledMap[it] == true) {
                            add(managementRepository.resolveMethodCall(call, result))
                        }
                    }

                    // NOT_SUPPORTED has no repository and contributes no result.
                    NOT_SUPPORTED -> {}
                }
            }
        }
    }

    private fun initMethodChannel(binaryMessenger: BinaryMessenger) {
        DebugLogger.i("$PLUGIN_TAG initMethodChannel", "initMethodChannel")
        // Every call Dart makes on the evrovio channel arrives in onMethodCall. The Dart side must
        // use the same channel names as those given here and below.
        methodChannel = MethodChannel(binaryMessenger, "evrovio").apply { setMethodCallHandler(this@EvroVioPluginController) }
    }

    private fun initAutomatedSdkEventsChannel(binaryMessenger: BinaryMessenger) {
        DebugLogger.i("$PLUGIN_TAG initAutomatedSdkEventsChannel", "initAutomatedSdkEventsChannel")
        // Each channel receives the handler reference held at this moment. A handler built after
        // this line would not be connected.
        automatedSdkEventsChannel = EventChannel(binaryMessenger, "evrovio_events").apply { setStreamHandler(mainEventsHandler) }
        userAccountEventsChannel = EventChannel(binaryMessenger, "evrovio_events_user_account").apply { setStreamHandler(userAccountEventsHandler) }
        pushNotificationsEventsChannel = EventChannel(binaryMessenger, "evrovio_events_push_notifications").apply { setStreamHandler(pushNotificationsEventsHandler) }
        antimalwareEventsChannel = EventChannel(binaryMessenger, "evrovio_events_antimalware").apply { setStreamHandler(antimalwareEventsHandler) }
        zenlaVexEventsChannel = EventChannel(binaryMessenger, "evrovio_events_scam_alert").apply { setStreamHandler(zenlaVexEventsHandler) }
        vpnEventsChannel = EventChannel(binaryMessenger, "evrovio_events_vpn").apply { setStreamHandler(vpnEventsHandler) }
    }

    private fun initCallbacksEventsChannel(binaryMessenger: BinaryMessenger) {
        DebugLogger.i("$PLUGIN_TAG initCallbacksEventsChannel", "initCallbacksEventsChannel")
        // A separate channel that feeds only the antimalware scan sink through
        // callbacksEventsHandler.
        callbacksEventsChannel = EventChannel(binaryMessenger, "evrovio_callbacks_events").apply { setStreamHandler(callbacksEventsHandler) }
    }

    /**
     * Whether this controller is currently attached to the given engine.
     * */
    private fun isAttachedToEngine(flutterEngine: FlutterEngine) = isAttachedToEngine.get() && this.flutterEngine == flutterEngine

    /**
     * Adapts a Flutter StreamHandler to a plain callback. onListen hands the callback a wrapped
     * sink, while onCancel and resetEventListener hand it null.
     */
    inner class EventsStreamHandler(private val callbackHandler: ((eventSink: EventSink?) -> Unit)? = null) : StreamHandler {
        /**
         * Holds the wrapper rather than the raw Flutter sink; it is null while nobody listens.
         */
        private var sink: MainThreadEventSink? = null

        override fun onListen(
            arguments: Any?,
            events: EventSink?,
        ) {
            DebugLogger.i("$PLUGIN_TAG EventsStreamHandler", "onListen: $events")
            // Flutter calls onListen when the Dart side starts listening to the channel.
            setEventListener(events)
        }

        override fun onCancel(arguments: Any?) {
            DebugLogger.i("$PLUGIN_TAG EventsStreamHandler", "onCancel: $arguments")
            // Cancel and an explicit reset share one path, so the callback sees null in both
            // cases.
            resetEventListener()
        }

        /**
         * Also called from detachFromEngine, so a callback can receive null twice: once on cancel
         * and once on detach.
         */
        fun resetEventListener() {
            DebugLogger.i("$PLUGIN_TAG EventsStreamHandler", "resetEventListener: $sink")
            sink = null
            callbackHandler?.let { it(null) }
        }

        fun setEventListener(eventSink: EventSink?) {
            DebugLogger.i("$PLUGIN_TAG EventsStreamHandler", "setEventListener: $eventSink")
            // A null events argument gives a null sink, so the callback gets null just as on
            // reset. Otherwise the callback receives the same MainThreadEventSink stored in sink.
            sink = eventSink?.let { MainThreadEventSink(eventSink) }
            callbackHandler?.let { it(sink) }
        }
    }
}
