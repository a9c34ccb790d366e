/*
 * Coordinates the VPN-based DNS protection tunnel by checking VpnController state before starting,
 * pausing or restarting, and reports the outcome as IdsResult codes. Product ID, whitelist ID and
 * the feature flag are shared mutable state, and their setters call VpnController.release() after
 * storing a value. App whitelisting merges caller-supplied packages with IdsSettings' excluded
 * apps when TunnelModeMapper is disabled. A restart runs as a chain of commands: stop protection,
 * then start it again on the main looper once the stop response arrives.
 */
package firewall

import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.webprotectiondns.sdk.commands.CommandsHandlerImpl
import com.lantavia.webprotectiondns.sdk.commands.IOpenCloseTrafficObserver
import com.lantavia.webprotectiondns.sdk.commands.ITrafficObserver
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION
import app.dns.net.DnsQueryData
import androidx.lifecycle.MutableLiveData
import logging.Logger
import profiles.ProfileManager
import resources.ResourceIds
import dns.servers.DnsServerHolder
import app.tunnel.TunnelModeMapper
import app.tunnel.VpnController
import app.tunnel.VpnTunnelState

object IdsManager {
    data class TunnelTransition(
        val oldState: VpnTunnelState,
        val newState: VpnTunnelState
    )

    /**
     * Set to true only by addWhitelistedApps and back to false by reset, and is read-only outside
     * this object.
     */
    var whitelistActive = false
        private set

    /**
     * lateinit: getProductId throws UninitializedPropertyAccessException if whitelistId is empty
     * and neither setProductId nor configure has run, whereas getConfiguredProductId returns null
     * in that case.
     */
    private lateinit var mProductId: String
    var metaData: String? = null
    private var featureRequest = false
    private var whitelistId = ""

    /**
     * Accumulates every package passed to addWhitelistedApps; LinkedHashSet drops duplicates and
     * keeps insertion order.
     */
    private val whitelistedApps = LinkedHashSet<String>()
    /**
     * The effective set handed to callers, which getWhitelistedApps rebuilds and
     * addWhitelistedApps extends.
     */
    private val activeWhitelistApps = LinkedHashSet<String>()

    private val repositoryLazy = lazy { DnsServerHolder(EvroVioProvider.context) }
    private val profileManagerLazy = lazy { ProfileManager(EvroVioProvider.context) }

    /**
     * Both accessors return the same DnsServerHolder, created on first use.
     */
    val lazyRepository: DnsServerHolder
        get() = repositoryLazy.value
    val repository: DnsServerHolder
        get() = lazyRepository

    val profileListLiveData: LiveData<List<DnsServerHolder.StrongDnsServer>>
        get() = lazyRepository.getServers()

    val tunnelTransitions: LiveData<TunnelTransition>
        get() = IdsSettings.stateEvents

    /**
     * Seeded with the backupServer value read when IdsManager is first initialized.
     */
    private val currentUrlData =
        MutableLiveData(DnsServerHolder.backupServer)
    private val queryDataStream =
        MutableLiveData<DnsQueryData>()

    /**
     * Rebuilds from scratch on each call and returns the internal set itself. For example,
     * whitelisted {a} with excluded {b} gives {a, b} when TunnelModeMapper is disabled and {a}
     * when it is enabled.
     */
    fun getWhitelistedApps(): MutableSet<String> {
        activeWhitelistApps.clear()
        activeWhitelistApps.addAll(this.whitelistedApps)
        if (!TunnelModeMapper.isParentalControlStarted) {
            activeWhitelistApps.addAll(IdsSettings.excludedApps)
        }
        return activeWhitelistApps
    }

    fun recordCurrentUrl(currentUrl: String){
        currentUrlData.postValue(currentUrl)
    }

    fun setFeatureRequest(featureRequest: Boolean) {
        this.featureRequest = featureRequest
        VpnController.release()
    }

    fun setProductId(productId: String) {
        this.mProductId = productId
        VpnController.release()
    }

    fun setWhitelistId(whitelistId: String){
        this.whitelistId = whitelistId
        VpnController.release()
    }

    fun getProductId(): String {
        // A non-empty whitelistId overrides the product ID: with mProductId "p", whitelistId ""
        // returns "p" and whitelistId "w" returns "w".
        if (whitelistId.isEmpty()) {
            return mProductId
        } else {
            return whitelistId
        }
    }

    fun getConfiguredProductId(): String? {
        return if (::mProductId.isInitialized) mProductId else null
    }

    // Result codes: 0 none, 1 needs VPN permission, 2 already active, 3 starting, 4 restarting, 5 already off, 6 prepare blocked
    fun requestEnable(isParental: Boolean): IdsResult {
        // Transitional and running states return right away, and only other states reach the
        // permission check and tunnel start.
        val state = VpnController.getState()
        when (state) {
            is VpnTunnelState.Stopping -> return IdsResult(4, null)
            is VpnTunnelState.Starting -> return IdsResult(3, null)
            is VpnTunnelState.On -> return IdsResult(2, null)
            else -> {
                val context = EvroVioProvider.context
                // VpnService.prepare() throws IllegalStateException when VPN lockdown is active
                val intent: Intent? = try {
                    VpnService.prepare(context)
                } catch (e: IllegalStateException) {
                    Logger.error("IdsManager", "VpnService.prepare failed, VPN lockdown active: ${e.message}")
                    return IdsResult(6, null)
                }
                // A non-null intent means the user has not yet granted VPN consent, so the caller
                // must launch it and then call again.
                if (intent != null) {
                    return IdsResult(1, intent)
                }
                // The controller's return value becomes the result code as it is.
                val success = VpnController.startTunnel(isParental)
                return IdsResult(success, null)
            }
        }
    }

    fun requestPause(isPause: Boolean): IdsResult {
        val state = VpnController.getState()
        // Any state other than Starting, Stopping and Off stops the tunnel, passing isPause
        // through, and reports 0.
        when (state) {
            is VpnTunnelState.Starting -> return IdsResult(3, null)
            is VpnTunnelState.Stopping -> return IdsResult(4, null)
            is VpnTunnelState.Off -> return IdsResult(5, null)
            else -> {
                VpnController.stopTunnel(isPause)
                return IdsResult(0, null)
            }
        }
    }

    /**
     * Leaves whitelistedApps and metaData untouched. Because mProductId is assigned "" here,
     * getConfiguredProductId returns "" rather than null afterwards.
     */
    fun reset() {
        whitelistActive = false
        mProductId = ""
        whitelistId = ""
        featureRequest = false
        activeWhitelistApps.clear()
    }

    /**
     * Clears only the open/close observer, leaving the traffic observer in place.
     */
    fun startFirewall(){
         VpnController.clearOpenCloseObserver()
    }

    fun disableFirewall() {
        Logger.debug("call disableFirewall")
        // isFirewallActive is derived from the traffic observer that this clears.
        VpnController.clearTrafficObserver()
    }
     fun enableOpenCloseTrafficObserver(iOpenCloseTrafficObserver: IOpenCloseTrafficObserver) {
         Logger.debug("call enableOpenCloseTrafficObserver")
         VpnController.openCloseObserver = iOpenCloseTrafficObserver
    }

    fun enableFirewall(iTrafficObserver: ITrafficObserver) {
        Logger.debug("call enableFirewall")
        VpnController.trafficObserver = iTrafficObserver
    }

    fun addWhitelistedApps(whitelistedApps: Set<String>) {
        // Points backupServer at the urlSgPrim resource string before adding packages. Unlike
        // getWhitelistedApps, this extends activeWhitelistApps without clearing it first.
        val context = EvroVioProvider.context
        val url = context.getString(ResourceIds.urlSgPrim)
        DnsServerHolder.backupServer = url
        whitelistActive = true
        this.whitelistedApps.addAll(whitelistedApps)
        activeWhitelistApps.addAll(whitelistedApps)
        if (!TunnelModeMapper.isParentalControlStarted) {
            activeWhitelistApps.addAll(IdsSettings.excludedApps)
        }
    }

    /**
     * Lets Java callers invoke IdsManager.configure directly, without going through INSTANCE.
     */
    @JvmStatic
    fun configure(whitelistedApps: Set<String>, productId: String, whitelistId: String) {
        // Assigns the fields directly rather than through the setters, so VpnController.release()
        // is not called here.
        addWhitelistedApps(whitelistedApps)
        this.mProductId = productId
        this.whitelistId = whitelistId
    }

    val isFirewallActive: Boolean
        get() = VpnController.hasTrafficObserver()

    /**
     * Guards run in the order off, paused, on, and any other state falls through without sending a
     * command.
     */
    fun restartTunnel() {
        if (VpnController.isOff()) {
            Logger.warn("IdsManager", "Tunnel is OFF, not restarting")
            return
        }
        if (VpnController.isPaused()) {
            Logger.warn("IdsManager", "Tunnel is PAUSED, not restarting")
            return
        }
        if (VpnController.isOn()) {
            Logger.warn("IdsManager", "Tunnel is already ON, restarting")
            // Chain: stop command, then onStopResponse, then startProtection after 100 ms, then
            // onStartResponse.
            CommandsHandlerImpl.sendWPCommand(
                WEB_PROTECTION.CMD_STOP_PROTECTION { evrovioResponse: EvroVioResponse<*, *> ->
                    onStopResponse(
                        evrovioResponse
                    )
                }
            )
        }
    }

    fun onStopResponse(evrovioResponse: EvroVioResponse<*, *>) {
        // The response is not inspected, so the start is scheduled whatever the stop outcome; a
        // new main-looper Handler runs startProtection on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({ startProtection() }, 100)
    }

    fun startProtection() {
        CommandsHandlerImpl.sendWPCommand(
            WEB_PROTECTION.CMD_START_PROTECTION { evrovioResponse: EvroVioResponse<*, *> ->
                onStartResponse(
                    evrovioResponse
                )
            }
        )
    }

    fun onStartResponse(evrovioResponse: EvroVioResponse<*, *>) {
    }
}
