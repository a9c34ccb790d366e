/*
 * Provides a single entry point for the persisted tunnel state, the VPN service handler and the
 * tunnel monitor. Every state query goes through VpnTunnelState.getCurrent(), which can rewrite
 * the stored state. Start and stop pair the service call with starting or stopping TunnelMonitor.
 * The owner and the stop reason can only be replaced while the tunnel is already in the matching
 * On or Off state.
 */
package app.tunnel

import app.dns.net.UrlServerProvider
import com.lantavia.webprotectiondns.sdk.commands.IOpenCloseTrafficObserver
import com.lantavia.webprotectiondns.sdk.commands.ITrafficObserver
import com.lantavia.webprotectiondns.sdk.commands.TunnelMode
import com.lantavia.webprotectiondns.sdk.commands.wpModule
import logging.Logger
import firewall.IdsManager
import firewall.IdsSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Controls the VPN tunnel lifecycle and state management.
 */
object VpnController {
    var trafficObserver: ITrafficObserver? = null
    var openCloseObserver: IOpenCloseTrafficObserver? = null

    /**
     * Sends a traffic request through the VPN service handler
     *
     */
    fun refresh(){
        VpnServiceHandler.sendTrafficRequest()
    }

    /**
     * resets the tunnel state
     *
     */
    fun resetTunnel(){
        // The stored state kind is left as it is; only the separately stored owner is cleared.
        getState().resetStoredState()
    }

    /**
     * Clears the open close observer
     */
    fun clearOpenCloseObserver() {
        openCloseObserver = null
    }

    /**
     * Clears the traffic observer
     */
    fun clearTrafficObserver() {
        trafficObserver = null
    }

    fun getState(): VpnTunnelState {
        // This is not a pure read. If the stored state is not off and the service is unbound,
        // getCurrent() stores and returns Off(CLOSED).
        return VpnTunnelState.Factory.getCurrent()
    }

    /** Whether a traffic observer is registered */
    fun hasTrafficObserver(): Boolean{
        return trafficObserver != null
    }

    fun isFentaRelActive(): Boolean {
        // Compares the separately stored last owner, not the owner held in the current state, so
        // the result can differ from isFentaRelOwner().
        return VpnTunnelState.Factory.getCurrent().getOwnerName() == TunnelOwner.WEB_PROTECTION.name
    }

    fun isOff(): Boolean{
        return getState().isOff()
    }

    fun isOn(): Boolean{
        return getState().isOn()
    }

    fun isPcaas(): Boolean{
        return getState().isPcaas()
    }

    fun isPaused(): Boolean{
        return getState().isPaused()
    }

    fun isFentaRelOwner(): Boolean {
            return getState().isFentaRel()
    }

    fun applyTunnelMode() {
        // When no module or no mode is reported, the stored mode name is that of DNS_FIREWALL.
        val currentMode = wpModule?.tunnelMode ?: TunnelMode.DNS_FIREWALL
        IdsSettings.setLastTunnelMode(currentMode.name)
    }

    fun setTunnelOwner(owner: TunnelOwner) {
        // This guard stops an On owner from being written over a state that is not On. A call made
        // while the tunnel is off is logged and ignored.
        if (!isOn()) {
            Logger.error("VpnController", "Cannot set tunnel owner, tunnel is not ON")
            return
        }
        VpnTunnelState.Factory.setState(VpnTunnelState.On(owner))
    }
    
    fun setStopReason(reason: StopReason) {
        if (!isOff()) {
            Logger.error("VpnController", "Cannot set tunnel stop reason, tunnel is not OFF")
            return
        }
        VpnTunnelState.Factory.setState(VpnTunnelState.Off(reason))
    }

    /**
     * Sets up default DNS servers and registers observers.
     */
    fun setupDnsServers() {
        // Runs on a new IO scope and returns at once. The repository update finishes before the
        // observers are registered.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            IdsManager.repository.ensureUpdated()
            UrlServerProvider.ensureObserversRegistered()
        }
    }

    /**
     * Starts the tunnel and its monitoring.
     */
    @Synchronized
    fun startTunnel(isParental: Boolean): Int {

        VpnServiceHandler.startTunnel(isParental)
        // Starting the monitor after the service call also sets the should-be-on flag that
        // isTunnelEnabled() reads.
        TunnelMonitor.start()
        return 0
    }

    @Synchronized
    fun stopTunnel(isPause: Boolean) {
        // The monitor is stopped first, which clears the should-be-on flag, so later checks no
        // longer treat the tunnel as wanted.
        TunnelMonitor.stop()
        VpnServiceHandler.setPausedState(isPause)
    }

    fun isTunnelEnabled(): Boolean {
        return IdsSettings.isTunnelShouldBeOn()
    }

    fun release() {
        // Only sends the stop request to the service. It does not stop the monitor or change the
        // stored state.
        VpnServiceHandler.sendStop()
    }
}
