/*
 * Checks on the main thread, at a fixed interval, whether a tunnel that settings say should be on
 * has stopped while the VPN service is unbound. When it has, it either asks for a restart or
 * dispatches an OFF status event. start() sets the should-be-on flag and schedules the first
 * check. Each check schedules the next one for as long as monitoring stays true. stop() clears the
 * flag and the pending callback, so start and stop must pair up.
 */
package app.tunnel

import android.os.Handler
import android.os.Looper
import com.lantavia.webprotectiondns.sdk.commands.TunnelStatus
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION
import events.EventDispatcher
import logging.Logger
import firewall.IdsManager
import firewall.IdsSettings

object TunnelMonitor {
    /**
     * 5 × 60 × 1000 = 300000 ms between checks.
     */
    private const val CHECK_INTERVAL_MS = 5 * 60 * 1000L // 5 minutes
    private var monitoring = false
    private var lastState: VpnTunnelState? = null
    private val handler = Handler(Looper.getMainLooper())

    private val checkTask = object : Runnable {
        override fun run() {
            checkTunnel()
            // The task posts itself again only while monitoring is true. If stop() runs while a
            // check is already executing, the loop still ends.
            if (monitoring) handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    private fun checkTunnel() {
        try {
            val currentState = VpnController.getState()
            val isVpnReady = VpnServiceHandler.isBound()
            val shouldBeOn = IdsSettings.isTunnelShouldBeOn()
            // A drop needs both a stored off state and an unbound service. getState() may itself
            // store Off(CLOSED) when the service is unbound.
            val hasStoppedUnexpectedly = VpnController.getState().isOff() && !isVpnReady

            Logger.verbose("TunnelMonitor", "Periodic check: state=${currentState::class.java.simpleName}, shouldBeOn=$shouldBeOn")

            // Only trigger restart if state requires it AND VPN service is not bound
            if (shouldBeOn && hasStoppedUnexpectedly) {
                if (VpnController.getState().isPcaas()) {
                    restartTunnel()
                } else {
                    // Otherwise report the tunnel as off
                    EventDispatcher.dispatchEvent(WEB_PROTECTION.EVT_ON_STATUS_CHANGE(TunnelStatus.OFF))
                }
                lastState = currentState
            } else if (currentState.isOn()) {
                lastState = currentState
            }
        } catch (e: Exception) {
            Logger.error("TunnelMonitor", "Error during tunnel status check: ${e.message}")
        }
    }

    private fun restartTunnel() {
        try {
            IdsManager.requestEnable(true)
            Logger.info("TunnelMonitor", "Tunnel restart initiated successfully")
        } catch (e: Exception) {
            Logger.error("TunnelMonitor", "Failed to restart tunnel after crash: ${e.message}")
            // When the restart request throws, the should-be-on flag is cleared, so later checks
            // no longer try to restart.
            IdsSettings.setTunnelShouldBeOn(false)
        }
    }

    /**
     * Synchronized on the object, so concurrent start and stop calls cannot interleave. A second
     * start is logged and ignored.
     */
    @Synchronized
    fun start() {
        if (monitoring) {
            Logger.debug("TunnelMonitor", "Monitoring already active")
            return
        }
        Logger.info("TunnelMonitor", "Starting tunnel monitoring with 5-minute interval")
        monitoring = true
        IdsSettings.setTunnelShouldBeOn(true)
        lastState = VpnController.getState()
        // The first check runs one full interval after start, not right away.
        handler.postDelayed(checkTask, CHECK_INTERVAL_MS)
    }

    @Synchronized
    fun stop() {
        if (!monitoring) {
            Logger.debug("TunnelMonitor", "Monitoring not active")
            return
        }

        Logger.info("TunnelMonitor", "Stopping tunnel monitoring")
        monitoring = false
        IdsSettings.setTunnelShouldBeOn(false)
        handler.removeCallbacks(checkTask)
        lastState = null
    }
}
