/*
 * Runs an Android service that keeps a background Flutter engine company, optionally in the
 * foreground with a permanent notification. onStartCommand maps each start intent to an action,
 * and app starts and boot starts both funnel into initServiceAndDependencies. That method resolves
 * dependencies from Koin, then brings the service up on the main thread and tells the Flutter side
 * over a method channel that it is ready. The atomic flags serviceRunning, initInProgress and
 * inForeground are shared by every path and keep init, foreground start and detach from running
 * twice. A cached FlutterEngine supplies the channels, and a lifecycle listener drops every engine
 * reference when that engine is destroyed.
 */
package com.lantavia.evrovio.background_service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.config.service.AppConfigService
import com.lantavia.evrovio.datasource.services.commands.EvrovioCommonService
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioScheduledNotificationsManager
import com.lantavia.evrovio.model.method.commands.ServiceEngineCommStateMethods
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.sdk.core.EvroVioForegroundNotification
import com.lantavia.evrovio.util.AdvancedProtectionStateManager
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.FirebaseLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.notifications.PermanentNotificationDriver
import engagement.EngagementScheduler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import keepalive.KeepAliveService
import notifications.EngagementNotifier
import org.koin.core.component.KoinComponent
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinScopeComponent
import org.koin.core.scope.Scope
import app.prefs.PreferencesStore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Started-only service: all work comes through onStartCommand intents, and the Koin-backed
 * collaborators stay null until injectServiceDependencies runs during the first init.
 */
class EvrovioBackgroundService : Service(), KoinComponent {

    // FlutterEngine for the ServiceEngine
    private var flutterEngine: FlutterEngine? = null

    /**
     * The one listener currently registered on flutterEngine; it is kept so it can be removed
     * before a new one is added or when the service is destroyed.
     */
    private var engineDestroyListener: FlutterEngine.EngineLifecycleListener? = null

    /**
     * Set to true at the end of initService and reset only in onDestroy; the GET_SERVICE_STATE
     * channel call reports this value to the Flutter side.
     */
    private var serviceRunning: AtomicBoolean = AtomicBoolean(false)
    /**
     * Claimed with getAndSet so only one init runs at a time; every exit path of the init, success
     * or failure, sets it back to false.
     */
    var initInProgress: AtomicBoolean = AtomicBoolean(false)
    /**
     * Mirrors whether startForeground has been called and not yet undone, so a repeated call
     * updates the notification instead of starting the foreground state again.
     */
    var inForeground: AtomicBoolean = AtomicBoolean(false)

    private var advancedProtectionStateManager: AdvancedProtectionStateManager? = null

    // Koin injected services
    private var appConfigProvider: AppConfigService? = null
    private var appCoroutineScope: AppCoroutineScope? = null
    private var offlineEngagementStore: PreferencesStore? = null
    private var notificationsManager: EvrovioNotificationsManager? = null
    private var permanentNotificationDriver: PermanentNotificationDriver? = null
    private var offlineEngagementScheduler: EngagementScheduler? = null
    private var scheduledNotificationsManager: EvrovioScheduledNotificationsManager? = null
    private var keepAlivePinger: KeepAliveService? = null
    private var appUpdateHandler: EngagementNotifier? = null
    private var commonService: EvrovioCommonService? = null
    private var syncStateChannel : MethodChannel? = null
    private var syncCheckChannel : MethodChannel? = null

    // Job of the foreground notification reconcile loop
    private var reconcileJob: Job? = null

    /**
     * Returning null means clients cannot bind; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Every branch returns START_REDELIVER_INTENT, so after the process is killed the system
     * redelivers the last intent with the redelivery flag set, and that flag is what the boot
     * rewrite below checks for.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val action = intent?.action
        DebugLogger.d(PLUGIN_TAG, "onStartCommand - for action: $action")
        // Indicates whether the Intent was redelivered after a process crash
        val isIntentRedelivered = flags and Service.START_FLAG_REDELIVERY != 0
        // Check if serviceFlutterEngine is already initialized or not
        val hasActiveEngine =
            FlutterEngineCache.getInstance().get("evrovio_background_isolate_flutter_engine") != null
        DebugLogger.d(
            PLUGIN_TAG,
            "onStartCommand - isIntentRedelivered: $isIntentRedelivered and hasActiveEngine: $hasActiveEngine"
        )

        // Overwrite action for Aware offline flows, in case the intent is redelivered
        // due to Aware crash/OOM kill of process or no active FlutterEngine is found
        val isSignaledAsBootEvent = if ((!isIntentRedelivered && hasActiveEngine)
            || intent == null
            || action != "ACTION_START_EVROVIO_SERVICE"
        ) false else {
            DebugLogger.d(
                PLUGIN_TAG,
                "onStartCommand - Intent Redelivered with App start intent action, overwrite with Boot action for offline mode init"
            )
            true
        }
        // The rewrite happens only for ACTION_START_EVROVIO_SERVICE when the intent was redelivered
        // or no engine is cached. For example, a redelivered start intent with an engine present
        // becomes the boot action, and so does a fresh start with no cached engine. A fresh start
        // with an engine present keeps its own action.
        val finalAction = if (isSignaledAsBootEvent) "ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED" else action

        // A null intent or an empty action has nothing to dispatch on, so it is only logged.
        if (intent == null || finalAction.isNullOrEmpty()) {
            DebugLogger.d(PLUGIN_TAG, "onStartCommand - With invalid action")
            return START_REDELIVER_INTENT
        }

        // Carries the system broadcast that caused the start; handleAppUpdate compares it with
        // ACTION_MY_PACKAGE_REPLACED on boot starts.
        val rootSystemAction = intent.extras?.getString("ROOT_SYSTEM_ACTION")
        when (finalAction) {

            "ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED" -> {
                // Boot-style starts skip channel setup, so sendServiceEngineCommReady only reaches
                // Flutter if an earlier app start already created syncStateChannel.
                initServiceAndDependencies(
                    rootSystemAction = rootSystemAction,
                    action = finalAction,
                    isFromBootStart = true,
                    isFromUserOrOsServiceRestart = isSignaledAsBootEvent
                )
                return START_REDELIVER_INTENT
            }

            "ACTION_START_EVROVIO_SERVICE" -> {
                // Channels must exist before init, because sendServiceEngineCommReady does nothing
                // while syncStateChannel is null.
                initServiceEngineCommSyncChannels()
                initServiceAndDependencies(
                    rootSystemAction = rootSystemAction,
                    action = finalAction,
                    isFromBootStart = false,
                    isFromUserOrOsServiceRestart = isSignaledAsBootEvent
                )
                return START_REDELIVER_INTENT
            }

            "ACTION_STOP_EVROVIO_SERVICE" -> {
                // Leaves the foreground state first and then stops the service; onDestroy does the
                // rest of the cleanup.
                stopServiceAndCleanup()
                return START_REDELIVER_INTENT
            }

            "ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND" -> {
                // Removes the permanent notification and the foreground state but keeps the
                // service running.
                detachFromForeground()
                return START_REDELIVER_INTENT
            }

            else -> {
                DebugLogger.d(PLUGIN_TAG, "onStartCommand - Unknown action: $finalAction")
                return START_REDELIVER_INTENT
            }
        }
    }

    /**
     * Guarded init: an already running service only re-announces readiness, and a second call
     * during an init returns without doing anything. Otherwise it resolves dependencies, checks
     * the app config and then runs the real setup in a main-thread coroutine.
     */
    private fun initServiceAndDependencies(
        rootSystemAction: String?,
        action: String?,
        isFromBootStart: Boolean,
        isFromUserOrOsServiceRestart: Boolean
    ) {
        // This is a repeat start, so only the Flutter side is re-synced and the foreground
        // notification refreshed; no dependency is resolved again.
        if (serviceRunning.get()) {
            sendServiceEngineCommReady()
            return
        }

        // getAndSet both checks and claims the flag, so two starts arriving together cannot both
        // inject and init.
        if (!initInProgress.getAndSet(true)) {
            DebugLogger.d(PLUGIN_TAG, "onStartCommand - Service init from isFromBootStart:$isFromBootStart - PROGRESS - START")
            try {
                injectServiceDependencies()
                // A service with no app config cannot decide on notifications, so it releases the
                // flag and stops itself straight away.
                if (appConfigProvider?.getAppConfig() == null) {
                    initInProgress.set(false)
                    FirebaseLogger.log("onStartCommand - Unknown default app config params on service start by isFromBootStart:" + isFromBootStart + " - STOP SERVICE")
                    DebugLogger.d(
                        PLUGIN_TAG,
                        "onStartCommand - Unknown default app config params on service start by isFromBootStart:$isFromBootStart - STOP SERVICE"
                    )
                    stopServiceAndCleanup()
                    return
                }
                DebugLogger.d(PLUGIN_TAG, "onStartCommand - inside getDefaultAppConfig !=null")
                // The outer try sees only errors thrown while launching; failures inside the
                // coroutine are caught by the inner try. initInProgress stays true until this
                // block has run.
                appCoroutineScope?.launch(Dispatchers.Main) {
                    DebugLogger.d(PLUGIN_TAG, "onStartCommand - appCoroutineScope launch main")
                    try {
                        initService(isStartedByApp = !isFromBootStart)
                        // Released only after initService has set serviceRunning, so a later start
                        // finds the running flag and takes the quick path.
                        initInProgress.set(false)

                        if (isFromBootStart) {
                            FirebaseLogger.log("ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED onServiceEngineCommReadyForInit")
                        }

                        // Sent after serviceRunning is true, so a GET_SERVICE_STATE query made in
                        // response to this call already answers true.
                        sendServiceEngineCommReady()
                        rescheduleOfflineEngagementNotifications()
                        // Only boot-style starts handle the app-update check, the keep-alive ping
                        // and the delayed notification reconcile; app starts get fresh settings
                        // from the Flutter side.
                        if (isFromBootStart) {
                            // In Offline / Aware boot start flow, check app update and
                            // handle notifications Reschedule and Ping
                            handleAppUpdate(rootSystemAction, applicationContext)
                            tryCallKeepAlivePingOnRestore(isFromUserOrOsServiceRestart = isFromUserOrOsServiceRestart)

                            // handle foreground notification
                            reconcileForegroundSettings()
                        }


                        // Registration happens only when the manager reports its restrictions
                        // apply, so on other devices no listener is added.
                        if (advancedProtectionStateManager?.areAdvancedProtectionModeRestrictionsApplicable() == true) {
                            advancedProtectionStateManager?.registerToChangesAndHandleCurrentStateIfNeeded()
                        }

                        DebugLogger.d(PLUGIN_TAG, "onStartCommand - Service init from isFromBootStart:$isFromBootStart - PROGRESS - END")
                    } catch (exception: Exception) {
                        // The failure happened after dependencies were resolved, for example
                        // during startForeground, so the service is stopped rather than left
                        // half-initialised.
                        FirebaseLogger.trackNonFatal(exception)
                        FirebaseLogger.log("onStartCommand - Service init from action: " + action + ", isFromBootStart:" + isFromBootStart + ", error: " + exception.message)
                        initInProgress.set(false)
                        DebugLogger.e(
                            PLUGIN_TAG,
                            "onStartCommand - STOP SERVICE - Failed to init background service for - isFromBootStart:" + isFromBootStart + ", action: " + action + ", error: " + exception
                        )
                        stopServiceAndCleanup()
                    }
                }
            } catch (exception: Exception) {
                // Synchronous failures such as a Koin lookup error end up here; the flag is
                // released first so a later start can try again.
                FirebaseLogger.trackNonFatal(exception)
                initInProgress.set(false)
                DebugLogger.e(
                    PLUGIN_TAG,
                    "onStartCommand - STOP SERVICE - Failed to init background service for isFromBootStart:" + isFromBootStart + ", action: " + action + ", error: " + exception
                )
                stopServiceAndCleanup()
            }
        }
    }

    /**
     * The foreground attempt comes first, so serviceRunning is set only when no exception was
     * thrown by the notification setup.
     */
    private fun initService(isStartedByApp: Boolean) {
        DebugLogger.d(PLUGIN_TAG, "initService - Initialize Evrovio service - isStartedByApp: $isStartedByApp")

        // Bootstrap foreground service with default notification
        tryStartAsForegroundServiceOrUpdatePermanentNotification()

        // Mark as running so subsequent startService calls won't re-init
        serviceRunning.set(true)
        DebugLogger.d(PLUGIN_TAG, "initService - Initialize Evrovio service - DONE")
    }

    // Initialize channels to sync the service state with the Flutter service engine
    private fun initServiceEngineCommSyncChannels() {
        // Without a cached engine flutterEngine stays null and no channel is created.
        restoreCachedFlutterEngine()

        DebugLogger.i(PLUGIN_TAG, "try initServiceEngineCommSyncMethodChannel for flutter engine: $flutterEngine")

        // onServiceEngineCommReadyForInit callback to be sent to the Flutter Service Engine
        flutterEngine?.let {flutterEngine ->
            syncStateChannel = MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "evrovio_service_online_state_sync"
            )

            DebugLogger.i(
                PLUGIN_TAG,
                "initServiceEngineCommSyncMethodChannel SYNC method channel created"
            )

            // Second channel in the opposite direction: Flutter asks here and the service answers.
            syncCheckChannel = MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "evrovio_service_online_state_check"
            )

            // Only GET_SERVICE_STATE is handled, with the live serviceRunning value; any other
            // method gets notImplemented.
            syncCheckChannel?.setMethodCallHandler { call, result ->
                if (call.method == ServiceEngineCommStateMethods.GET_SERVICE_STATE.methodName) {
                    result.success(serviceRunning.get())
                } else {
                    result.notImplemented()
                }
            }

            DebugLogger.i(
                PLUGIN_TAG,
                "initServiceEngineCommSyncCheckMethodChannels CHECK method channel created"
            )
        }
    }

    /**
     * Re-attaches the engine listener when Dart is running, then re-applies the foreground
     * notification from current settings.
     */
    private fun initServiceEngineCommAndUpdateForeground() {

        DebugLogger.i(PLUGIN_TAG, "initServiceEngineCommAndTryStartForegroundOrUpdatePermanentNotif")

        // The null check on isExecutingDart is already covered by the != true test; the engine is
        // treated as usable only when Dart is really running.
        if (flutterEngine == null || flutterEngine?.dartExecutor?.isExecutingDart == null || flutterEngine?.dartExecutor?.isExecutingDart != true) {
            DebugLogger.w(
                PLUGIN_TAG,
                "initServiceEngineCommAndTryStartForegroundOrUpdatePermanentNotif - Service Engine Comm - FAILED - for engine: $flutterEngine with isExecutingDart: ${flutterEngine?.dartExecutor?.isExecutingDart}"
            )
        } else {
            this.resumeForegroundFlutterEngineCommunication()
        }

        DebugLogger.d(PLUGIN_TAG, "initServiceEngineCommAndTryStartForegroundOrUpdatePermanentNotif - Update service foreground state by isStartedAsForegroundService $inForeground")
        // Cancelling the reconcile loop first keeps it from racing this direct notification
        // update.
        reconcileJob?.cancel()
        tryStartAsForegroundServiceOrUpdatePermanentNotification()
    }

    /**
     * Looks up the engine under the same cache key onStartCommand checks, then watches it for
     * destruction.
     */
    private fun restoreCachedFlutterEngine() {
        val engineCache = FlutterEngineCache.getInstance()
        // Set the cached engine for the EvrovioBackgroundService
        this.flutterEngine =
            engineCache.get("evrovio_background_isolate_flutter_engine")
        this.flutterEngine?.let { engine ->
            DebugLogger.d(PLUGIN_TAG, "Found cached FlutterEngine by ID: evrovio_background_isolate_flutter_engine, engine: $engine")
        } ?: run {
            DebugLogger.d(PLUGIN_TAG, "Failed to get cached FlutterEngine by ID: evrovio_background_isolate_flutter_engine")
            // The run block is inline, so this return leaves restoreCachedFlutterEngine and skips
            // attaching a listener.
            return
        }

        // attach an engine lifecycle listener to the flutterEngine
        // to clear the engine references when the engine is destroyed
        this.attachEngineDestroyListener(false)
    }

    /**
     * Order matters: stopForeground must run while the service still exists, and stopSelf leads to
     * onDestroy, which resets the flags.
     */
    private fun stopServiceAndCleanup() {
        DebugLogger.d(PLUGIN_TAG, "onStartCommand - stopService")
        this.detachFromForeground()
        this.stopSelf()
        engineDestroyListener?.let { flutterEngine?.removeEngineLifecycleListener(it) }
        engineDestroyListener = null
        flutterEngine = null
        DebugLogger.d(PLUGIN_TAG, "onStartCommand - stopService - DONE")
    }

    private fun detachFromForeground() {
        if (inForeground.get()) {
            DebugLogger.d(PLUGIN_TAG, "detachFromForeground - detaching service from foreground mode")
            // Transitions the service out of the foreground state.
            // the flag determines whether the notification itself is also removed
            stopForeground(STOP_FOREGROUND_REMOVE)
            // The flag is cleared only after stopForeground, so a failed call leaves the recorded
            // state unchanged.
            inForeground.set(false)
            DebugLogger.d(PLUGIN_TAG, "detachFromForeground - detaching service from foreground mode - DONE")
        } else {
            DebugLogger.d(PLUGIN_TAG, "detachFromForeground - skip - service was not in foreground mode")
        }
    }

    // Setup of the Permanent Single Service Notification
    fun tryStartAsForegroundServiceOrUpdatePermanentNotification(permanentServiceNotificationSettings: NotificationSettings? = null) {

        // The driver decides from config whether a permanent notification is wanted at all; when
        // it is not, nothing below runs and the service never enters the foreground.
        if (permanentNotificationDriver?.resolveIsPermanentNotificationRequired() == true) {
            var resolvedPermanentNotificationSettings = permanentServiceNotificationSettings
            // Make sure the notifications manager initialized
            if (resolvedPermanentNotificationSettings == null) {
                // Callers with no settings of their own get them from the notifications manager;
                // the false argument is passed through as given.
                resolvedPermanentNotificationSettings =
                    notificationsManager?.getPermanentServiceNotificationSettingsAndPrepareChannel(false)
            }
            // Each step can give null (settings, foreground notification, built Notification), and
            // a null anywhere means no foreground start or notification update.
            val evrovioForegroundNotification: EvroVioForegroundNotification? = if (resolvedPermanentNotificationSettings != null) {
                notificationsManager?.getEvrovioForegroundNotificationForSettings(resolvedPermanentNotificationSettings)
            } else {
                null
            }
            val permanentNotification: Notification? = evrovioForegroundNotification?.getNotification(applicationContext)


            val areSystemNotificationsEnabled = notificationsManager?.areSystemNotificationsEnabled() == true
            DebugLogger.d(
                PLUGIN_TAG,
                "tryStartAsForegroundServiceOrUpdatePermanentNotification - areSystemNotificationsEnabled: $areSystemNotificationsEnabled, permanentNotification: $permanentNotification, permanentServiceNotificationSettings: $resolvedPermanentNotificationSettings"
            )

            // Needs a built notification, settings with an id and system notifications switched
            // on; without them the service stays in the background.
            if (permanentNotification != null && areSystemNotificationsEnabled && resolvedPermanentNotificationSettings != null) {
                // startForeground is called once; later calls reuse the same settings id to
                // replace the visible notification through the manager.
                if (!inForeground.get()) {
                    DebugLogger.i(
                        PLUGIN_TAG,
                        "tryStartAsForegroundService - Starting as foreground service"
                    )
                    // creates a persistent notification that must be displayed, along with service state change.
                    startForeground(resolvedPermanentNotificationSettings.id, permanentNotification)
                    inForeground.set(true)
                    DebugLogger.i(
                        PLUGIN_TAG,
                        "tryStartAsForegroundService - DONE"
                    )
                } else {
                    DebugLogger.i(PLUGIN_TAG, "Foreground service already started - updating Permanent Notification")
                    // The trailing true is passed through to the manager's preference check
                    // unchanged.
                    notificationsManager?.attemptShowNotificationDependingOnUserPreference(
                        applicationContext,
                        permanentNotification,
                        resolvedPermanentNotificationSettings.id,
                        true
                    )
                }
            }

            // The SDK gets the foreground notification even when notifications are off, and a
            // failure there is logged without undoing the foreground state.
            evrovioForegroundNotification?.let {
                try {
                    commonService?.updateForegroundNotification(evrovioForegroundNotification)
                } catch (e: Exception) {
                    DebugLogger.e(PLUGIN_TAG, "Exception when trying to perform update foreground notification on SDK", e)
                }
            }

        } else {
            DebugLogger.d(
                PLUGIN_TAG,
                "tryStartAsForegroundServiceOrUpdatePermanentNotification - skip foreground service start of permanent notification update as not required by config"
            )
        }
    }

    /**
     * Repairs a permanent notification whose text lags behind stored settings. After 500 ms it
     * checks once a second until a 5 s deadline, measured after that first wait, and makes at most
     * 3 updates. For example, checks at about 0, 1, 2, 3 and 4 s past the deadline start give at
     * most five checks. A call replaces any running loop.
     */
    fun reconcileForegroundSettings() {
        if (permanentNotificationDriver?.resolveIsPermanentNotificationRequired() == true) {
            reconcileJob?.cancel()
            reconcileJob =
                appCoroutineScope?.launch(Dispatchers.Default) {
                    delay(500L)
                    var attempts = 0
                    val timeoutTimestamp =
                        System.currentTimeMillis() + 5000L
                    while (
                        isActive &&
                        System.currentTimeMillis() < timeoutTimestamp
                    ) {
                        // attempts counts only updates actually made, so matching checks use time
                        // but not the 3-update budget.
                        if (attempts >= 3) {
                            DebugLogger.d(
                                PLUGIN_TAG,
                                "reconcileForegroundNotificationSettings will stop as the maximum number of accepted attempts(3) was reached"
                            )
                            return@launch
                        }
                        // if the newNotification text is different from the active one, this mean the settings were not synced
                        // and we can trigger an missed update for it as we have permanentNotification led task
                        // applied with a rate limit on the number of attempts
                        val currentNotificationSettings: NotificationSettings? =
                            notificationsManager?.getPermanentServiceNotificationSettingsAndPrepareChannel(false, shouldPrepareChannel = false)
                        // check if it is an active foreground notification, if so update
                        val activeForegroundNotificationText =
                            currentNotificationSettings?.let {
                                // The visible text is read from EXTRA_TEXT of the active
                                // notification with the settings id; with no such notification it
                                // is null.
                                notificationsManager?.getActiveNotification(currentNotificationSettings.id)?.notification?.extras?.getCharSequence(
                                    Notification.EXTRA_TEXT
                                )?.toString()
                            }

                        // An absent notification gives null text and is not treated as a mismatch,
                        // so the loop only fixes text that is visible and stale.
                        if (
                            currentNotificationSettings != null &&
                            activeForegroundNotificationText != null &&
                            activeForegroundNotificationText != currentNotificationSettings.message
                        ) {
                            DebugLogger.d(
                                PLUGIN_TAG,
                                "reconcileForegroundNotificationSettings will trigger update as active foreground notification's text is not equal to expected"
                            )
                            attempts += 1
                            // Foreground and notification calls are made on the main thread, as in
                            // the init path.
                            withContext(Dispatchers.Main) {
                                currentNotificationSettings.let { notificationSettings ->
                                    try {
                                        tryStartAsForegroundServiceOrUpdatePermanentNotification(notificationSettings)
                                        DebugLogger.d(
                                            PLUGIN_TAG,
                                            "reconcileForegroundNotificationSettings performed update and increased attempts to $attempts"
                                        )
                                    } catch (cause: Throwable) {
                                        // don't break flow
                                        if (cause is CancellationException) {
                                            // Cancellation is rethrown so cancelling reconcileJob
                                            // still stops the loop; all other errors are logged
                                            // and the loop continues.
                                            throw cause
                                        }
                                        DebugLogger.e(
                                            PLUGIN_TAG,
                                            "reconcileForegroundNotificationSettings error tryStartAsForegroundServiceOrUpdatePermanentNotification",
                                            cause
                                        )
                                    }
                                }
                            }
                        }
                        // The one-second wait also applies after an update, giving the new
                        // notification time to show before the next comparison.
                        delay(1000L)
                    }
                }
        } else {
            DebugLogger.d(
                PLUGIN_TAG,
                "reconcileForegroundNotificationSettings - skip foreground notification sync as not required by config"
            )
        }
    }

    /**
     * Always called with isServiceRestore true; errors are logged so the boot sequence goes on.
     */
    fun tryCallKeepAlivePingOnRestore(isFromUserOrOsServiceRestart: Boolean) {
        try {
            DebugLogger.d(PLUGIN_TAG, "tryCallKeepAlivePingAndRescheduleOnServiceRestore isFromUserOrOsServiceRestart: $isFromUserOrOsServiceRestart")
            keepAlivePinger?.tryStartInitialPingWithSchedule(
                shouldForcePingCallAndRescheduleForEvents = true,
                isFromUserOrOsServiceRestart = isFromUserOrOsServiceRestart
            )
        } catch (cause: Exception) {
            // don't break flow
            DebugLogger.w(PLUGIN_TAG, "tryCallKeepAlivePingAndRescheduleOnServiceRestore error: $cause")
        }
    }

    /**
     * Acts only when the start came from ACTION_MY_PACKAGE_REPLACED; it then cancels outdated
     * notifications, reschedules, and refreshes channels, in that order.
     */
    @SuppressLint("MissingPermission")
    fun handleAppUpdate(action: String?, context: Context) {
        try {
            DebugLogger.d(PLUGIN_TAG, "tryHandleNotificationsOnAppUpdate isServiceRunning: $serviceRunning- ATTEMPTING")
            if (action == Intent.ACTION_MY_PACKAGE_REPLACED) {
                DebugLogger.d(
                    PLUGIN_TAG,
                    "tryHandleNotificationsOnAppUpdate isServiceRunning: $serviceRunning - TRIGGERED "
                )
                appUpdateHandler?.apply {
                    notifyForEngagement(context)
                    attemptNotifyNewFentaRel(context)
                    attemptNotifyUpdateToDip(context)
                }
            }
        } catch (cause: Exception) {
            // don't break flow
            DebugLogger.w(PLUGIN_TAG, "tryHandleNotificationsOnAppUpdate error: $cause")
        }
    }

    /**
     * The try covers only the launch; an exception inside the background coroutine is not caught
     * here.
     */
    fun rescheduleOfflineEngagementNotifications(): Unit {
        try {
            DebugLogger.d(PLUGIN_TAG, "tryHandleOfflineEngagementNotificationsReschedule - ATTEMPTING")
            appCoroutineScope?.launch(Dispatchers.Default) {
                // A null result from the store means nothing to reschedule, so the scheduler is
                // not called.
                offlineEngagementStore?.getScheduledNotifications()?.let { notifications ->
                    DebugLogger.d(PLUGIN_TAG, "tryHandleOfflineEngagementNotificationsReschedule - TRIGGERED")
                    offlineEngagementScheduler?.rescheduleMissedNotifications(notifications)
                }
            }
        } catch (cause: Exception) {
            // don't break flow
            DebugLogger.w(PLUGIN_TAG, "tryHandleOfflineEngagementNotificationsReschedule error: $cause")
        }
    }


    /**
     * Called from the listener when the engine is about to be destroyed; the flag only changes the
     * log. Clearing the channels makes later ready calls no-ops until a new engine is found on a
     * later app start.
     */
    private fun onFlutterEngineShutdown(isInteractiveModeEnabled: Boolean) {
        if (isInteractiveModeEnabled) {
            DebugLogger.d(PLUGIN_TAG, "FlutterEngine has shutdown after resume")
        }
        DebugLogger.d(PLUGIN_TAG, "FlutterEngine for service engine comm sync - has shutdown")
        // the flutter engine has shutdown , use a new engine later
        syncStateChannel = null
        syncCheckChannel = null
        flutterEngine = null
        engineDestroyListener = null
    }

    /**
     * Forwards only onEngineWillDestroy to the callback; restarts are ignored.
     */
    class EngineDestroyListener(
        private val callback: () -> Unit
    ) : FlutterEngine.EngineLifecycleListener {
        override fun onPreEngineRestart() {}
        override fun onEngineWillDestroy() {
            DebugLogger.d("FELListener", "onEngineWillDestroy")
            callback()
        }

        companion object
    }

    /**
     * Swaps in a listener flagged as interactive; with no engine it only logs.
     */
    fun resumeForegroundFlutterEngineCommunication() {
        DebugLogger.d(PLUGIN_TAG, "resumeForegroundFlutterEngineCommunication- START")
        if (flutterEngine != null) {
            this.attachEngineDestroyListener(true)
            DebugLogger.d(PLUGIN_TAG, "resumeForegroundFlutterEngineCommunication with engine re-attach to service - DONE")
        } else {
            DebugLogger.d(PLUGIN_TAG, "resumeForegroundFlutterEngineCommunication - FAILED - Could not resume service engine comm, engine is NULL")
        }
    }

    /**
     * Resets all three flags so a later start of a new instance performs a full init, and removes
     * the channel handlers and engine listener so the engine no longer calls into this destroyed
     * service.
     */
    override fun onDestroy() {
        DebugLogger.d(PLUGIN_TAG, "onDestroy - service")
        reconcileJob?.cancel()
        syncCheckChannel?.setMethodCallHandler(null)
        syncStateChannel?.setMethodCallHandler(null)
        serviceRunning.set(false)
        initInProgress.set(false)
        inForeground.set(false)
        // The listener is removed only when the engine still exists; otherwise the references are
        // simply dropped.
        if (this.engineDestroyListener != null) {
            flutterEngine?.removeEngineLifecycleListener(this.engineDestroyListener!!)
        }
        flutterEngine = null
        engineDestroyListener = null
        super.onDestroy()
        DebugLogger.d(PLUGIN_TAG, "onDestroy - service - DONE")
    }

    /**
     * The old listener is removed first so an engine never holds two callbacks from this service;
     * with no engine nothing is registered.
     */
    private fun attachEngineDestroyListener(isInteractiveModeEnabled: Boolean) {
        flutterEngine?.let { engine ->
            if (engineDestroyListener != null) {
                engine.removeEngineLifecycleListener(engineDestroyListener!!)
            }
            val newListener = EngineDestroyListener {
                onFlutterEngineShutdown(isInteractiveModeEnabled)
            }
            engine.addEngineLifecycleListener(newListener)
            engineDestroyListener = newListener
        }
    }

    @OptIn(KoinInternalApi::class)
    private fun injectServiceDependencies() {
        // Falls back to the Koin root scope when the service has no scope of its own, so every
        // dependency comes from the same scope.
        val serviceScope: Scope = (this as? KoinScopeComponent)?.scope
            ?: this.getKoin().scopeRegistry.rootScope

        appCoroutineScope = serviceScope.get<AppCoroutineScope>()
        appConfigProvider = serviceScope.get<AppConfigService>()
        offlineEngagementStore = serviceScope.get<PreferencesStore>()
        permanentNotificationDriver = serviceScope.get<PermanentNotificationDriver>()
        notificationsManager = serviceScope.get<EvrovioNotificationsManager>()
        offlineEngagementScheduler = serviceScope.get<EngagementScheduler>()
        scheduledNotificationsManager = serviceScope.get<EvrovioScheduledNotificationsManager>()
        keepAlivePinger = serviceScope.get<KeepAliveService>()
        appUpdateHandler = serviceScope.get<EngagementNotifier>()
        commonService = serviceScope.get<EvrovioCommonService>()
        advancedProtectionStateManager = serviceScope.get<AdvancedProtectionStateManager>()
    }

    /**
     * Does nothing without a sync channel. Otherwise it first refreshes the engine link and
     * foreground notification, then tells Flutter the service is ready.
     */
    private fun sendServiceEngineCommReady() {
        syncStateChannel?.let {
            initServiceEngineCommAndUpdateForeground()
            try {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "sendServiceEngineCommReady - call flutter method - service engine comm ready"
                )
                // A failed call is logged only; the service stays running and a later start sends
                // the call again.
                it.invokeMethod(ServiceEngineCommStateMethods.SERVICE_READY_FOR_ENGINE_COMM.methodName, null)
            } catch (cause: Exception) {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "onServiceEngineCommReadyForInit - FAILED to call flutter method - for service online state sync ready: $cause"
                )
            }

        }
    }

    companion object
}
