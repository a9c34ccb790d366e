/*
 * Applies web-protection removal commands to their stored settings, then reports success back to
 * the command. Each method first does the removal on the caller's coroutine context. It then
 * switches to Dispatchers.Main, where it logs and passes the same Success result to the command's
 * callback.
 */
/*
 * Routes web-protection commands from the SDK into the VPN tunnel and firewall engine, and reports
 * the results back through each command's callback. Start, stop and pause requests run under one
 * lock and check the VpnController state first; when the tunnel change happens later, the command
 * is parked in a pending field. The tunnel-transition observer then answers those parked commands.
 * A module listener turns the feature set into protection being enabled or disabled, which
 * registers or unregisters the event observers and may start the tunnel on its own. Whitelist,
 * excluded-app and report queries are checked and then handed to IO coroutines.
 */
package com.lantavia.webprotectiondns.sdk.commands

import app.dns.net.DomainsWhitelistSettings
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import firewall.IdsSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import app.dns.net.DnsQueryData
import app.evrovio.EvroVioManager
import logging.Logger
import androidx.lifecycle.Observer
import app.tunnel.StopReason
import app.tunnel.TunnelModeMapper
import app.tunnel.TunnelOwner
import app.tunnel.VpnController
import app.tunnel.VpnTunnelState
import time.Clock
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.TunnelBridge
import com.lantavia.evrovio.sdk.core.wrapFullError
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.*
import com.lantavia.webprotectiondns.sdk.internal.db.WhitelistDb
import dns.servers.ConnectionManager
import events.EventDispatcher
import firewall.DomainBlockNotifier
import firewall.IdsManager
import firewall.ProtectionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Singleton behind CommandsHandler; its pending commands, pause runnable and handlers are
 * process-wide state that every entry point shares.
 */
internal object CommandsHandlerImpl: CommandsHandler {

    private const val TAG = "FentaRelManager"

    /**
     * Becomes true only at the end of registerModuleListener, after initFentaRel has
     * configured the engine; it is never reset here.
     */
    var isModuleInitialized = false
        private set

    /**
     * Request code passed to startActivityForResult when the system VPN consent screen is shown.
     */
    private const val REQUEST_VPN_PERMISSION_CODE = 300

    /**
     * Each pending field holds a command whose callback waits for a tunnel transition;
     * announceStatusChangedOnCommands answers it, and error paths clear it right after calling
     * back.
     */
    private var pendingPauseCmd: WEB_PROTECTION.CMD_PAUSE_PROTECTION? = null
    /**
     * Runnable that ends the current pause; cancelPendingPauseOperation uses it to remove the
     * scheduled resume from myHandler.
     */
    private var pauseRunnableRef: Runnable? = null
    private var pendingStartCmd: WEB_PROTECTION.CMD_START_PROTECTION? = null
    private var pendingStopCmd: WEB_PROTECTION.CMD_STOP_PROTECTION? = null

    /**
     * Lock shared by start, stop, pause and eventReceived, so checking and changing tunnel state
     * happen as one step.
     */
    private val mutex = Any()

    /**
     * Link between this module and ModulesManager: it reports module state, reacts to feature
     * changes and handles protection-settings events.
     */
    private val mModuleListener = object : ModulesManager.ModuleListener {
        override fun getModuleState(): ModuleState {
            return fentaRelState
        }

        override fun onFeaturesUpdated(features: Set<String>) {
            // For example, features {"ncc_lite"} while the stored state is false turns protection
            // on and registers the listeners, but autoStartWPTunnelIfNecessary will not start the
            // tunnel because "security" is missing.
            val anyFeatureIsActive = features.contains("security") || features.contains("ncc_full") || features.contains("ncc_lite")
            // The comparison with the stored flag means that repeated feature updates with the
            // same result do nothing.
            if (anyFeatureIsActive != EvroVioSettings.getFentaRelState()) {
                EvroVioSettings.setFentaRelState(anyFeatureIsActive)
                toggleListeners(anyFeatureIsActive)
                setEnableState(anyFeatureIsActive, features)
            }
        }

        // Handles ProtectionSettings, which switches the engine between parental (PCaaS) traffic
        // observing and plain web protection, and MetaDataRequest, which only forwards metadata;
        // other event types are ignored.
        override fun eventReceived(data: Any) {
            synchronized(mutex) {
                when (data) {
                    is ProtectionRequest.ProtectionSettings -> {
                        if (data.enable) {
                            setTrafficObserverState(
                                enable = true,
                                featureRequest = data.featureRequest,
                                productId = data.productId,
                                whitelistId = data.whitelistId,
                                metadata = data.metadata,
                                openCloseTrafficObserver = data.openCloseTrafficObserver
                            )
                            // Enabling PCaaS settings drops any scheduled resume and sets
                            // pauseEndTime to 0.
                            cancelPendingPauseOperation()
                        }
                        else {
                            // All defaults: the firewall observer is disabled, and the tunnel
                            // owner goes back to WEB_PROTECTION if the tunnel is on.
                            setTrafficObserverState()
                        }
                    }

                    is ProtectionRequest.MetaDataRequest -> {
                        IdsManager.metaData = data.metaData
                    }
                }
            }
        }

        // Disposal runs the default cleanup, so whitelist and IdsManager instances are kept.
        override fun dispose() = cleanup()
    }

    private val mTunnelBridgeListener = object : TunnelBridge.TunnelBridgeListener {
        // Suspends until it is known whether another tunnel may start: it resumes with true right
        // away if the VPN is off, and otherwise it stops web protection and resumes with whether
        // that stop succeeded.
        override suspend fun canStart(): Boolean {
            return suspendCoroutine { c ->
                if (VpnController.isOff()) {
                    c.resume(true)
                } else {
                    EvroVioManager.sendCommand(CMD_STOP_PROTECTION { response ->
                        c.resume(response is EvroVioResponse.Success)
                    })
                }
            }
        }
    }

    /**
     * Handler on the main looper; observers of the tunnel-transition stream are added and removed
     * through it.
     */
    val mainHandler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * Bound to the looper of the thread that first reads it, or to the main looper if that thread
     * has none; the pause runnable must be posted and removed on this same handler, or the removal
     * would not find it.
     */
    val myHandler by lazy {
        Handler(Looper.myLooper() ?: Looper.getMainLooper())
    }

    private val fentaRelState = object : ModuleState(
        moduleName = "FentaRel", "6.2.160"
    ) {
        // The VPN permission counts as granted only when the system reports the VPN profile as
        // already prepared; every other permission is always marked granted.
        override fun refreshState() {
            val listOfPermissions = when {
                isProfileInstalled() -> emptyList<FentaRelPermission>()
                else -> listOf(FentaRelPermission.VPN)
            }

            FentaRelPermission.entries.forEach {
                permissionStates[it] = listOfPermissions.contains(it).not()
            }

            configurationSettings["is_feature_on"] = ModuleState.ConfigValue.BooleanValue(VpnController.isOn())
        }
    }

    private val trafficObserver = object : ITrafficObserver {

        // Each reported connection is stored in ConnectionManager.
        override fun incomingTraffic(connectionInfo: ConnectionInfo) {
            Logger.debug(TAG, "Incoming traffic: $connectionInfo")
            ConnectionManager.insertConnection(connectionInfo)
        }
    }

    /**
     * Fires on each tunnel transition. Transitions whose old and new states are equal are dropped,
     * so commands are answered at most once per real change.
     */
    private val mStatusChangedObserver = Observer<IdsManager.TunnelTransition> { (oldStatus, newStatus) ->
        if (oldStatus == newStatus) {
            return@Observer
        }

        val tunnelStatus = getTunnelStatusForIntegrator()
        // If either side of the transition belongs to PCaaS, a generic module event is sent in
        // place of the integrator status event.
        val isPcaasStatusChanged = newStatus.isPcaas() || oldStatus.isPcaas()
        Logger.debug(TAG, "Notify EVT_ON_STATUS_CHANGE: old status: $oldStatus --- new status: $newStatus --- isPCaaSTunnel: $isPcaasStatusChanged")

        if (isPcaasStatusChanged) {
            val intent = JSONObject().apply {
                put("event_id", "tunnel_state_changed")
            }
            ModulesManager.sendEvent(intent)
        }
        else {
            EventDispatcher.dispatchEvent(EVT_ON_STATUS_CHANGE(tunnelStatus))
        }

        announceStatusChangedOnCommands(newStatus)
    }

    /**
     * Completes the commands parked in the pending fields. On answers both a pending start and a
     * pending pause, the pause with RESUMED; Off answers the pause with PAUSED or the stop,
     * depending on the stop reason.
     */
    private fun announceStatusChangedOnCommands(status: VpnTunnelState) {
        when (status) {
            is VpnTunnelState.On -> {
                pendingStartCmd?.let { cmd ->
                    val response = EvroVioResponse.Success(Unit)
                    cmd.log(response)
                    // The field is cleared before the callback runs, so a callback that sends a
                    // new command sees no stale pending start.
                    pendingStartCmd = null
                    cmd.callback(response)
                }

                pendingPauseCmd?.let { cmd ->
                    val response = EvroVioResponse.Success(PauseStatus.RESUMED)
                    cmd.log(response)
                    pendingPauseCmd = null
                    cmd.callback(response)
                }
            }
            is VpnTunnelState.Off -> {
                when (status.reason) {
                    StopReason.PAUSED -> {
                        // The pause command is left pending after reporting PAUSED, so the later
                        // On transition can report RESUMED to the same callback.
                        pendingPauseCmd?.let { cmd ->
                            val response = EvroVioResponse.Success(PauseStatus.PAUSED)
                            cmd.log(response)
                            cmd.callback(response)
                        }
                    }

                    StopReason.CLOSED -> {
                        pendingStopCmd?.let { cmd ->
                            val response = EvroVioResponse.Success(Unit)
                            cmd.log(response)
                            pendingStopCmd = null
                            cmd.callback(response)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Sends blocked domains to the PCaaS module as a JSON event with threats, categories, reason
     * and extra data while parental control runs; otherwise it posts EVT_DOMAIN_BLOCKED with only
     * the domain and threats.
     */
    private val mDomainBlockedObserver = object : DomainBlockNotifier.DomainBlockObserver {
        override fun onDomainBlocked(dnsQueryData: DnsQueryData) {
            val isParental = TunnelModeMapper.isParentalControlStarted
            Logger.log("BLOCKED DOMAIN - mDomainBlockedObserver - data: $dnsQueryData -> isParental: $isParental")
            if (TunnelModeMapper.isParentalControlStarted) {
                val intent = JSONObject().apply {
                    put("event_id", "send_pcaas_evt")
                    put("domain", dnsQueryData.domain)
                    put("blockedThreats", JSONArray(dnsQueryData.blockedThreats))
                    put("categories", JSONArray(dnsQueryData.categories))
                    put("blockedReason", dnsQueryData.blockedReason)
                    put("extraData", dnsQueryData.extraData)
                }

                ModulesManager.sendEvent(intent)
            }
            else {
                EventDispatcher.dispatchEvent(EVT_DOMAIN_BLOCKED(dnsQueryData.domain, dnsQueryData.blockedThreats))
            }
        }
    }

    /**
     * Tears down protection: the asynchronous runCleanup is launched first, then the firewall
     * observer is disabled and a full (non-pause) stop is requested at once, without waiting for
     * that coroutine.
     */
    fun cleanup(invalidateInstances: Boolean = false) {
        CoroutineScope(Dispatchers.IO).launch {
            cleanupCoroutine()
        }
        enableTrafficObserver()
        stopFentaRel(false)
        // Only a full invalidation wipes the whitelist store and resets IdsManager; dispose leaves
        // them in place.
        if (invalidateInstances) {
            WhitelistDb.clear()
            IdsManager.reset()
        }
    }

    // Protection
    private fun autoStartWPTunnelIfNecessary(features: Set<String>) {
        // Starts the tunnel without a caller request when the user is logged in and has the
        // "security" feature. It starts right away if the tunnel was active and enabled or a pause
        // has run out; it starts later if a pause is still running.
        val isLoggedIn = EvroVioManager.isLoggedIn()
        val controller = VpnController
        val isPauseElapsed = controller.isPaused() && pauseTimeoutElapsed()
        // && binds tighter than ||, so an elapsed pause is eligible on its own.
        val isInEligibleState = controller.isFentaRelActive() && controller.isTunnelEnabled() || isPauseElapsed
        val hasSecurityFeature = features.contains("security")

        val command = CMD_START_PROTECTION {
            when (it) {
                is EvroVioResponse.Success -> Logger.debug("LOG_GEO", "[autoStartWPTunnelIfNecessary] LOG_GEO: SUCCESS: ${it.response}")
                is EvroVioResponse.Error -> Logger.warn("LOG_GEO", "[autoStartWPTunnelIfNecessary] LOG_GEO: ERROR: ${it.error}")
            }
        }

        Logger.debug("LOG_GEO", "START autoStartWPTunnelIfNecessary -> isLoggedIn=$isLoggedIn; hasSecurityFeature=$hasSecurityFeature; isInEligibleState=$isInEligibleState")
        if (isLoggedIn && hasSecurityFeature) {
            if (isInEligibleState) {
                myHandler.post {
                    sendWPCommand(command)
                }
            } else if (controller.isPaused()) {
                // Example: pauseEndTime 30 000 ms ahead posts the start 30 000 ms later, on
                // myHandler.
                myHandler.postDelayed({ sendWPCommand(command) }, getRemainingTimeUntilPauseEndTime())
            }
        }

    }

    /**
     * Runs the start inside the block handed to TunnelBridge.disconnectFromVpnIfNecessary. The
     * command is parked first so that the On transition can answer it; if the start fails at once,
     * the error is answered here and the command is unparked.
     */
    fun doStart(cmd: CMD_START_PROTECTION) {
        TunnelBridge.disconnectFromVpnIfNecessary {
            pendingStartCmd = cmd
            startFentaRel()?.let { error ->
                cmd.callback(wrapFullError(error).also { cmd.log(it) })
                pendingStartCmd = null
            }
        }
    }

    /**
     * Parks the command so that the CLOSED transition answers it; if the engine refuses the stop,
     * the error is answered now.
     */
    fun doStop(cmd: CMD_STOP_PROTECTION) {
        pendingStopCmd = cmd
        stopFentaRel(false)?.let { error ->
            cmd.callback(wrapFullError(error).also { cmd.log(it) })
            pendingStopCmd = null
        }
    }

    /**
     * Answers AlreadyStarted while a pause is still running or the tunnel is on and owned by web
     * protection. If the tunnel is on but owned elsewhere, ownership is switched and success is
     * returned without restarting; otherwise a real start is made.
     */
    override fun startProtection(cmd: CMD_START_PROTECTION) {
        synchronized(mutex) {
            val controller = VpnController

            val isOn = controller.isOn()
            val isPausePending = controller.isPaused() && !pauseTimeoutElapsed()

            // check if tunnel is on and owned or if a pause is still pending
            if (isOn && controller.isFentaRelOwner() || isPausePending) {
                cmd.callback(wrapFullError(FentaRelError.AlreadyStarted).also { cmd.log(it) })
                return
            }

            // Tunnel mode is applied before the traffic observer is reset, so the start or
            // ownership change uses it.
            controller.applyTunnelMode()

            // disable firewall in the engine logic
            setTrafficObserverState()

            // Because the tunnel is already up, setTrafficObserverState has already moved
            // ownership to WEB_PROTECTION, and no transition will follow.
            if (isOn) {
                cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
            } else {
                doStart(cmd)
            }
        }
    }

    override fun stopProtection(cmd: CMD_STOP_PROTECTION) {
        synchronized(mutex) {
            // cancel any pending pause tasks
            if (cancelPendingPauseOperation()) {

                // A stop during a pause only cancels the scheduled resume and records CLOSED as
                // the stop reason, then succeeds right away, since the tunnel is already down.
                VpnController.setStopReason(StopReason.CLOSED)
                pendingPauseCmd = null
                cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })

            } else {

                val controller = VpnController
                if (controller.isOff()) {
                    cmd.callback(wrapFullError(FentaRelError.AlreadyStopped).also { cmd.log(it) })
                    return
                }

                // A tunnel owned by another profile, such as PCaaS, is not stopped from here.
                if (!controller.isFentaRelOwner()) {
                    cmd.callback(wrapFullError(FentaRelError.AnotherVPNProfileActive).also { cmd.log(it) })
                    return
                }

                doStop(cmd)
            }
        }
    }

    /**
     * Deactivate Web Protection
     */
    fun stopFentaRel(isPause: Boolean): FentaRelError? {
        // Both pause and stop go through IdsManager.requestPause; the firewall observer is then
        // always reset to its disabled defaults, even if the engine refuses.
        val idsPauseResult = IdsManager.requestPause(isPause)
        enableTrafficObserver()

        // A result of 0 means the request was accepted; 4 maps to PausingInProgress or
        // StoppingInProgress depending on isPause; 5 maps to AlreadyStopped; anything else maps to
        // Unknown.
        return when (idsPauseResult.errCode) {
            0 -> null
            4 -> if (isPause) FentaRelError.PausingInProgress else FentaRelError.StoppingInProgress
            5 -> FentaRelError.AlreadyStopped
            else -> FentaRelError.Unknown
        }
    }


    // Pause
    override fun pauseProtection(cmd: CMD_PAUSE_PROTECTION) {
        // Schedules a resume after cmd.seconds. A positive value pauses a running tunnel or
        // reschedules an existing pause; 0 is accepted only while paused and means resume now;
        // negative values are rejected.
        synchronized(mutex) {
            val controller = VpnController
            // A PCaaS-owned tunnel cannot be paused from web protection.
            if (controller.isPcaas()) {
                cmd.callback(wrapFullError(FentaRelError.AnotherVPNProfileActive).also { cmd.log(it) })
                return
            }

            // Any earlier resume is cancelled first, so there is at most one scheduled resume;
            // this also sets pauseEndTime to 0 before the checks below.
            cancelPendingPauseOperation()
            if (controller.isOff() && !controller.isPaused()) {
                cmd.callback(wrapFullError(FentaRelError.AlreadyStopped).also { cmd.log(it) })
                return
            }

            val wasAlreadyPaused = controller.isPaused()
            // With seconds 0 while paused, the runnable below is posted with a 0 ms delay, and the
            // On transition answers RESUMED through pendingPauseCmd.
            if (cmd.seconds == 0L) {
                if (!controller.isPaused()) {
                    cmd.callback(wrapFullError(FentaRelError.InvalidPauseTimeout).also { cmd.log(it) })
                    return
                }

                pendingPauseCmd = cmd
            } else {
                // Given the zero check above, this only rejects negative values, for example -5
                // gives InvalidPauseTimeout.
                if (cmd.seconds !in 1..Long.MAX_VALUE) {
                    cmd.callback(wrapFullError(FentaRelError.InvalidPauseTimeout).also { cmd.log(it) })
                    return
                }

                // if the tunnel is already off, there is nothing to stop
                if (!controller.isOff()) {
                    // Parked before the stop so that the PAUSED transition can answer it.
                    pendingPauseCmd = cmd
                    stopFentaRel(true)?.let { error ->
                        cmd.callback(wrapFullError(error).also { cmd.log(it) })
                        pendingPauseCmd = null
                        return
                    }
                }
            }

            // Runs when the pause ends and asks the engine to start again in the current parental
            // mode. Success is answered later by the On transition; the listed error codes are
            // answered here, and those also unpark the command.
            val runnable = Runnable {
                Logger.debug(TAG, "PauseRunnable started!")
                when (IdsManager.requestEnable(TunnelModeMapper.isParentalControlStarted).errCode) {
                    0 -> {
                        // do nothing
                    }

                    1 -> {
                        cmd.callback(wrapFullError(FentaRelError.NoVpnPermission).also { c -> cmd.log(c) })
                        pendingPauseCmd = null
                    }

                    2 -> {
                        cmd.callback(wrapFullError(FentaRelError.AlreadyStarted).also { c -> cmd.log(c) })
                        pendingPauseCmd = null
                    }

                    3 -> {
                        cmd.callback(wrapFullError(FentaRelError.StartingInProgress).also { c -> cmd.log(c) })
                        pendingPauseCmd = null
                    }

                    6 -> {
                        cmd.callback(wrapFullError(FentaRelError.VpnLockdownActive).also { c -> cmd.log(c) })
                        pendingPauseCmd = null
                    }

                    else -> {
                        cmd.callback(wrapFullError(FentaRelError.Unknown).also { c -> cmd.log(c) })
                        pendingPauseCmd = null
                    }
                }

                // Cleared at the end so that a runnable that has already run is never removed or
                // counted as pending.
                pauseRunnableRef = null
            }

            pauseRunnableRef = runnable
            // For example, 60 seconds gives a 60 000 ms delay, and pauseEndTime becomes now + 60
            // 000, which pauseTimeoutElapsed and autoStartWPTunnelIfNecessary read.
            val millisToMount = TimeUnit.SECONDS.toMillis(cmd.seconds)
            myHandler.postDelayed(runnable, millisToMount)

            IdsSettings.setPauseEndTime(Clock.currentTimeMillis() + millisToMount)

            // When the tunnel was already paused, no PAUSED transition will come, so the
            // reschedule is confirmed right away.
            if (wasAlreadyPaused && cmd.seconds > 0) {
                cmd.callback(EvroVioResponse.Success(PauseStatus.PAUSED).also { cmd.log(it) })
            }
        }
    }

    /**
     * Returns true only if a resume was scheduled, which stopProtection uses to tell a paused
     * tunnel from a running one. On cancel, pauseEndTime is set to 0, so the pause counts as
     * elapsed from then on.
     */
    fun cancelPendingPauseOperation(): Boolean {
        val runnable = pauseRunnableRef
        if (runnable != null) {
            Logger.debug(TAG, "Cancelling pending pause operation")
            myHandler.removeCallbacks(runnable)
            pauseRunnableRef = null
        } else {
            Logger.debug(TAG, "No pending pause operation to cancel")
            return false
        }

        IdsSettings.setPauseEndTime(0)

        return true
    }

    /**
     * Also true when pauseEndTime is 0, since the remaining time is then negative.
     */
    fun pauseTimeoutElapsed() = getRemainingTimeUntilPauseEndTime() <= 0

    /**
     * Milliseconds until the stored pause end; the result is negative once that time has passed.
     */
    private fun getRemainingTimeUntilPauseEndTime(): Long {
        return (IdsSettings.pauseEndTime - Clock.currentTimeMillis()).also { remaining ->
            Logger.debug(TAG, "[getRemainingTimeUntilPauseEndTime]: $remaining")
        }
    }

    /**
     * Maps the controller state to the integrator-facing status: On becomes ON unless PCaaS owns
     * it, Off becomes PAUSED or OFF by stop reason, and Starting and Stopping map directly.
     */
    private fun getTunnelStatusForIntegrator(): TunnelStatus {
        return when (val connectionStatus = VpnController.getState()) {
            is VpnTunnelState.On -> {
                // a tunnel owned by PCaaS is reported as off
                if (connectionStatus.owner == TunnelOwner.PCAAS) TunnelStatus.OFF else TunnelStatus.ON
            }
            is VpnTunnelState.Off -> {
                when (connectionStatus.reason) {
                    StopReason.PAUSED -> TunnelStatus.PAUSED
                    StopReason.CLOSED -> TunnelStatus.OFF
                }
            }
            is VpnTunnelState.Starting -> TunnelStatus.STARTING
            is VpnTunnelState.Stopping -> TunnelStatus.STOPPING
        }
    }

    // Event listening
    fun registerOnStatusChangeEvent() {
        // Does nothing unless IdsManager.isWhitelistActive; the hasObservers check below treats
        // any existing observer as this one, which prevents duplicate registration.
        if (!IdsManager.whitelistActive) {
            return
        }

        // if the observer is already added, skip it
        if (IdsManager.tunnelTransitions.hasObservers()) {
            return
        }

        Logger.debug(TAG, "Registering onStatusChangeEvent")
        // Adding is posted to the main looper, so it happens after this method returns.
        mainHandler.post {
            IdsManager.tunnelTransitions.observeForever(mStatusChangedObserver)
        }
    }

    fun unregisterOnStatusChangeEvent() {
        if (!IdsManager.whitelistActive) {
            return
        }

        if (!IdsManager.tunnelTransitions.hasObservers()) {
            return
        }

        Logger.debug(TAG, "Unregistering onStatusChangeEvent")
        mainHandler.post {
            IdsManager.tunnelTransitions.removeObserver(mStatusChangedObserver)
        }
    }

    /**
     * Unlike the status observer, this registration has no guard against duplicates.
     */
    fun registerOnDomainBlockedEvent() {
        Logger.debug(TAG, "Registering onDomainBlockedEvent")
        DomainBlockNotifier.addObserver(mDomainBlockedObserver)
    }

    fun unregisterOnDomainBlockedEvent() {
        Logger.debug(TAG, "Unregistering onDomainBlockedEvent")
        DomainBlockNotifier.removeObserver(mDomainBlockedObserver)
    }

    /**
     * Answers synchronously from the current controller state.
     */
    override fun getStatus(cmd: CMD_GET_STATUS) {
        cmd.callback(EvroVioResponse.Success(getTunnelStatusForIntegrator()).also { cmd.log(it) })
    }

    /**
     * Rejects a null or empty list, or a list whose only entry has an empty domain, with
     * EmptyList; this error is not passed to cmd.log. Valid lists are processed on an IO
     * coroutine.
     */
    override fun addWhitelistDomains(cmd: CMD_ADD_WHITELIST_DOMAINS) {
        if (cmd.domains.isNullOrEmpty() || cmd.domains.size == 1 && cmd.domains.first().domain.isEmpty()) {
            cmd.callback(EvroVioResponse.Error(EvroVioResponseError.Feature(FentaRelError.EmptyList)))
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                addWhitelistDomainsCoroutine(cmd)
            }
        }
    }

    override fun removeWhitelistDomains(cmd: CMD_REMOVE_WHITELIST_DOMAINS) {
        // Same validation as adding, applied to plain domain strings.
        if (cmd.domains.isNullOrEmpty() || cmd.domains.size == 1 && cmd.domains.first().isEmpty()) {
            cmd.callback(EvroVioResponse.Error(EvroVioResponseError.Feature(FentaRelError.EmptyList)))
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                runRemoveWhitelistDomains(cmd)
            }
        }
    }

    /**
     * The query runs on an IO coroutine, and the callback comes from there.
     */
    override fun getWhitelistedDomains(cmd: CMD_GET_WHITELIST_DOMAINS) {
        CoroutineScope(Dispatchers.IO).launch {
            GetWhitelistedDomainsCoroutine(cmd)()
        }
    }

    override fun getThreats(cmd: CMD_GET_THREATS) {
        CoroutineScope(Dispatchers.IO).launch {
            GetThreatsCoroutine(cmd)()
        }
    }

    override fun getThreatsCount(cmd: CMD_GET_THREATS_COUNT) {
        CoroutineScope(Dispatchers.IO).launch {
            GetThreatsCountCoroutine(cmd)()
        }
    }

    override fun getScanReport(cmd: CMD_GET_SCAN_REPORT) {
        CoroutineScope(Dispatchers.IO).launch {
            getScanReportCoroutine(cmd)
        }
    }

    override fun getTopCategories(cmd: CMD_GET_TOP_CATEGORIES) {
        CoroutineScope(Dispatchers.IO).launch {
            GetTopCategoriesCoroutine(cmd)()
        }
    }

    /**
     * Answers AlreadyInstalled when consent is already given; otherwise it shows the system VPN
     * consent screen and reports success at once, before the user answers.
     */
    override fun requestVPNPermission(cmd: CMD_REQUEST_VPN_PERMISSION) {
        if (isProfileInstalled()) {
            cmd.callback(wrapFullError(FentaRelError.AlreadyInstalled).also { cmd.log(it) })
            return
        }

        requestProfileInstall(cmd.activity)
        cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
    }

    /**
     * enable = true puts the engine into PCaaS mode with the given ids and metadata; the defaults
     * switch back to plain web protection.
     */
    fun setTrafficObserverState(
        enable: Boolean = false,
        featureRequest: Boolean = false,
        productId: String? = null,
        whitelistId: String? = null,
        metadata: String? = null,
        openCloseTrafficObserver: IOpenCloseTrafficObserver? = null
    ) {
        enableTrafficObserver(enable, featureRequest, productId, whitelistId, metadata, openCloseTrafficObserver)
        // Parental mode follows enable, and startFentaRel, the pause runnable and the
        // domain-block observer read it.
        TunnelModeMapper.isParentalControlStarted = enable

        val controller = VpnController
        // Ownership is reassigned only while the tunnel is on; an off tunnel gets its owner when
        // it starts.
        if (controller.isOn()) {
            controller.setTunnelOwner(if (enable) TunnelOwner.PCAAS else TunnelOwner.WEB_PROTECTION)
        }
    }

    /**
     * With enable, it copies only the non-null ids and metadata into IdsManager and attaches this
     * file's traffic observer; without enable, it clears the feature flag and metadata, then
     * disables the firewall and starts it again.
     */
    fun enableTrafficObserver(
        enable: Boolean = false,
        featureRequest: Boolean = false,
        productId: String? = null,
        whitelistId: String? = null,
        metadata: String? = null,
        openCloseTrafficObserver: IOpenCloseTrafficObserver? = null
    ) {
        Logger.verbose(TAG, "enableTrafficObserver")
        if (enable) {
            Logger.verbose(TAG, "setProductId $productId")
            productId?.let { IdsManager.setProductId(it) }
            Logger.verbose(TAG, "setFeatureRequest $featureRequest")
            IdsManager.setFeatureRequest(featureRequest)
            Logger.verbose(TAG, "setMetaData $metadata")
            metadata?.let { IdsManager.metaData = it }
            whitelistId?.let { IdsManager.setWhitelistId(it) }
            IdsManager.enableFirewall(trafficObserver)
            openCloseTrafficObserver?.let { IdsManager.enableOpenCloseTrafficObserver(it) }
        } else {
            Logger.verbose(TAG, "setFeatureRequest $featureRequest")
            IdsManager.setFeatureRequest(false)
            Logger.verbose(TAG, "setMetaData $metadata")
            IdsManager.metaData = null
            IdsManager.disableFirewall()
            IdsManager.startFirewall()
        }
    }

    /**
     * Same validation and IO hand-off as the whitelist commands, applied to package names.
     */
    override fun addExcludedApps(cmd: CMD_ADD_EXCLUDED_APPS) {
        if (cmd.excludedApps.isNullOrEmpty() || cmd.excludedApps.size == 1 && cmd.excludedApps.first().isEmpty()) {
            cmd.callback(EvroVioResponse.Error(EvroVioResponseError.Feature(FentaRelError.EmptyList)))
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                addExcludedAppsCoroutine(cmd)
            }
        }
    }

    override fun removeExcludedApps(cmd: CMD_REMOVE_EXCLUDED_APPS) {
        if (cmd.excludedApps.isNullOrEmpty() || cmd.excludedApps.size == 1 && cmd.excludedApps.first().isEmpty()) {
            cmd.callback(EvroVioResponse.Error(EvroVioResponseError.Feature(FentaRelError.EmptyList)))
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                runRemoveExcludedApps(cmd)
            }
        }
    }

    override fun getExcludedApps(cmd: CMD_GET_EXCLUDED_APPS) {
        CoroutineScope(Dispatchers.IO).launch {
            getExcludedAppsCoroutine(cmd)
        }
    }

    /**
     * The answer reflects whether VpnService.prepare needs no consent intent at this moment.
     */
    override fun getProfileInstalled(cmd: CMD_PROFILE_INSTALLED) {
        cmd.callback(EvroVioResponse.Success(isProfileInstalled()).also {
            cmd.log(it)
        })
    }

    /**
     * Disabling asks the engine for a full stop and turns off the firewall, with no callback;
     * enabling sets up the DNS servers before the auto-start check.
     */
    fun setEnableState(isEnabled: Boolean, features: Set<String>) {
        if (!isEnabled) {
            IdsManager.apply {
                requestPause(false)
                disableFirewall()
            }
            return
        }

        VpnController.setupDnsServers()

        autoStartWPTunnelIfNecessary(features)
    }

    // Generic
    private fun isProfileInstalled(): Boolean {
        // VpnService.prepare returns null once this app holds VPN consent.
        return VpnService.prepare(EvroVioProvider.context) == null
    }

    @Suppress("DEPRECATION")
    private fun requestProfileInstall(activity: Activity) {
        // A null intent means consent already exists, so nothing is launched.
        val intent = VpnService.prepare(EvroVioProvider.context)
        if (intent != null) {
            // An action is filled in only when the prepare intent has none.
            if (intent.action == null) {
                intent.action =
                    Intent.ACTION_MAIN
            }
            activity.startActivityForResult(intent, REQUEST_VPN_PERMISSION_CODE)
        }
    }

    /**
     * Configures IdsManager with the excluded apps and ids, opens the whitelist store and resets
     * the stored tunnel state; it runs once, from registerModuleListener.
     */
    private fun initFentaRel() {
        val context = EvroVioProvider.context
        // A missing client id, whitelist id or excluded-app set is passed on as an empty string or
        // an empty set.
        val clientId = EvroVioProvider.nimbusClientId ?: ""
        val whitelistId = wpModule?.whitelistId ?: ""
        val excludedApps = wpModule?.excludedApps ?: emptySet()

        IdsManager.configure(
            excludedApps,
            clientId,
            whitelistId
        )

        WhitelistDb.initialize(context)

        VpnTunnelState.getCurrent().resetStoredState()
    }

    /**
     * Requests the actual engine start and maps its result code to an error, with null meaning
     * success.
     */
    private fun startFentaRel(): FentaRelError? {
        val controller = VpnController
        // An on tunnel blocks the start unless it is paused with an elapsed timeout.
        if (controller.isOn() && (!controller.isPaused() || !pauseTimeoutElapsed())) {
            return FentaRelError.AlreadyStarted
        }

        // Code 0 means success; 1, 2, 3 and 6 map to the errors named below; anything else maps to
        // Unknown, the same mapping the pause runnable uses.
        val idsEnableResult = IdsManager.requestEnable(TunnelModeMapper.isParentalControlStarted)
        when (idsEnableResult.errCode) {
            0 -> {
                // After a successful start with no firewall observer active, it resets to plain
                // web-protection mode with the client id as product id.
                if (!IdsManager.isFirewallActive) {
                    setTrafficObserverState(
                        enable = false,
                        featureRequest = false,
                        productId = EvroVioProvider.nimbusClientId,
                        whitelistId = "",
                        metadata = null,
                        openCloseTrafficObserver = null
                    )
                }

                return null
            }
            1 -> return FentaRelError.NoVpnPermission
            2 -> return FentaRelError.AlreadyStarted
            3 -> return FentaRelError.StartingInProgress
            6 -> return FentaRelError.VpnLockdownActive
            else -> return FentaRelError.Unknown
        }
    }

    private fun registerEvents() {
        Logger.debug(TAG, "Registering FentaRel events")
        registerOnStatusChangeEvent()
        registerOnDomainBlockedEvent()
    }

    private fun unregisterEvents() {
        Logger.debug(TAG, "Unregistering FentaRel events")
        unregisterOnStatusChangeEvent()
        unregisterOnDomainBlockedEvent()
    }

    /**
     * Called only from onFeaturesUpdated, so observers follow the feature state.
     */
    private fun toggleListeners(enabled: Boolean) {
        if (enabled) {
            registerEvents()
        } else {
            unregisterEvents()
        }
    }

    /**
     * The listeners are registered before initFentaRel runs, and isModuleInitialized is set
     * only after it.
     */
    fun registerModuleListener() {
        ModulesManager.registerListener(mModuleListener)
        TunnelBridge.setWPListener(mTunnelBridgeListener)

        initFentaRel()
        isModuleInitialized = true
    }

    /**
     * Exposes the same ModuleState instance that the module listener reports.
     */
    fun getFentaRelModuleState(): ModuleState = fentaRelState

    /**
     * Dispatches a command to its handler by type; unknown command types are ignored without a
     * callback.
     */
    fun sendWPCommand(cmd: WEB_PROTECTION<*>) {
        when (cmd) {
            is CMD_START_PROTECTION -> startProtection(cmd)
            is CMD_STOP_PROTECTION -> stopProtection(cmd)
            is CMD_PAUSE_PROTECTION -> pauseProtection(cmd)
            is CMD_GET_STATUS -> getStatus(cmd)
            is CMD_ADD_WHITELIST_DOMAINS -> addWhitelistDomains(cmd)
            is CMD_REMOVE_WHITELIST_DOMAINS -> removeWhitelistDomains(cmd)
            is CMD_GET_WHITELIST_DOMAINS -> getWhitelistedDomains(cmd)
            is CMD_GET_THREATS -> getThreats(cmd)
            is CMD_GET_THREATS_COUNT -> getThreatsCount(cmd)
            is CMD_GET_SCAN_REPORT -> getScanReport(cmd)
            is CMD_GET_TOP_CATEGORIES -> getTopCategories(cmd)
            is CMD_PROFILE_INSTALLED -> getProfileInstalled(cmd)
            is CMD_REQUEST_VPN_PERMISSION -> requestVPNPermission(cmd)
            is CMD_ADD_EXCLUDED_APPS -> addExcludedApps(cmd)
            is CMD_REMOVE_EXCLUDED_APPS -> removeExcludedApps(cmd)
            is CMD_GET_EXCLUDED_APPS -> getExcludedApps(cmd)
            else -> {}
        }
    }

    private suspend fun runRemoveExcludedApps(cmd: WEB_PROTECTION.CMD_REMOVE_EXCLUDED_APPS) {
        IdsSettings.removeExcludedApps(cmd.excludedApps)
        // Logging and the callback run only after the removal returns. If the removal throws,
        // neither runs.
        withContext(Dispatchers.Main) {
            val result = EvroVioResponse.Success(Unit)
            cmd.log(result)
            cmd.callback(result)
        }
    }

    /**
     * Remove a list of domains from the whitelist
     *
     * @param cmd CMD_REMOVE_WHITELIST_DOMAINS
     */
    private suspend fun runRemoveWhitelistDomains(cmd: WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS) {
        // The settings instance is looked up through the provider's context on every call rather
        // than kept by this class.
        val domainsWhitelistSettings = DomainsWhitelistSettings.getInstance(EvroVioProvider.context)
        domainsWhitelistSettings.removeDomains(cmd.domains)
        withContext(Dispatchers.Main) {
            val result = EvroVioResponse.Success(Unit)
            cmd.log(result)
            cmd.callback(result)
        }
    }
}
