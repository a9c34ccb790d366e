/*
 * Models the tunnel as one of four states and persists it in IdsSettings as a JSON string.
 * Starting and On carry the owning module, and Stopping and Off carry the stop reason.
 * toJsonString() and parse() round-trip every state, and parse() falls back to Off(CLOSED) for
 * anything it cannot read. getCurrent() checks the stored state against whether the VPN service is
 * bound. restore() moves older string or boolean settings into the JSON form once, then clears
 * them.
 */
package app.tunnel

import logging.Logger
import firewall.IdsSettings
import org.json.JSONObject
import java.util.Locale

/**
 * Represents the tunnel state: On, Off, Starting or Stopping.
 * On and Starting show which module is using the Vpn tunnel (wp or pcaas)
 */
sealed class VpnTunnelState {

    /** conversions from string to state*/
    companion object Factory {
        fun parse(state: String): VpnTunnelState {
            try {
                val json = JSONObject(state)
                // optString returns the empty default for a missing key, so a missing or unknown
                // tunnel_state gives Off(CLOSED) without an exception.
                return when (json.optString("tunnel_state", "")) {
                    "on" -> {
                        val ownerName = json.optString("tunnel_owner", "")
                        // The stored text is upper-cased before matching, so "pcaas" and "PCAAS"
                        // both give PCAAS. A missing or unknown owner defaults to WEB_PROTECTION.
                        val owner = TunnelOwner.entries.firstOrNull { it.name == ownerName.uppercase(Locale.ROOT) }
                            ?: TunnelOwner.WEB_PROTECTION
                        On(owner)
                    }
                    "starting" -> {
                        val ownerName = json.optString("tunnel_owner", "")
                        val owner = TunnelOwner.entries.firstOrNull { it.name == ownerName }
                            ?: TunnelOwner.WEB_PROTECTION
                        Starting(owner)
                    }
                    "stopping" -> {
                        val reasonText = json.optString("tunnel_stop_reason", "")
                        // Reasons are matched by their lowercase value, as toJsonString writes
                        // them. For example, "paused" gives PAUSED, and any other text gives
                        // CLOSED.
                        val reason = StopReason.entries.firstOrNull { it.value == reasonText } ?: StopReason.CLOSED
                        Stopping(reason)
                    }
                    "off" -> {
                        val reasonText = json.optString("tunnel_stop_reason", "")
                        val reason = StopReason.entries.firstOrNull { it.value == reasonText } ?: StopReason.CLOSED
                        Off(reason)
                    }
                    else -> Off(StopReason.CLOSED)
                }

            } catch (e: Exception) {
                Logger.error("VpnTunnelState", "Could not parse tunnel state from string: $state -> ${e.message}")
                // Text that is not a JSON object lands here and is treated as a closed tunnel.
                return Off(StopReason.CLOSED)
            }
        }

        /** get current state from settings */
        fun getCurrent(): VpnTunnelState {
            // The stored state is used only when it is already off or the VPN service is bound.
            // For example, a stored On(PCAAS) with no bound service is overwritten with
            // Off(CLOSED), while a stored Off(PAUSED) is returned unchanged.
            return if (IdsSettings.tunnelState.isOff() || VpnServiceHandler.isBound()) {
                IdsSettings.tunnelState
            } else {
                val stopState = Off(StopReason.CLOSED)
                setState(stopState)
                stopState
            }
        }

        /** Restores the tunnel state from the previously stored legacy values */
        fun restore() {
            val oldStateString = IdsSettings.lastTunnelState
            val oldStateBoolean = IdsSettings.lastTunnelStateFlag

            // With neither older value present there is nothing to move, and the current JSON
            // state is left untouched.
            if (oldStateString == null && oldStateBoolean == null) {
                Logger.info("VpnTunnelState", "oldStateString and oldStateBoolean are both NULL")
                return
            } else {
                Logger.info("VpnTunnelState", "oldStateString=$oldStateString --- oldStateBoolean=$oldStateBoolean")
            }

            // The boolean flag wins when both older values exist. true maps to On(WEB_PROTECTION)
            // and false to Off(CLOSED), and the string is not read.
            if (oldStateBoolean != null) {
                val state = when (oldStateBoolean) {
                    true -> On(TunnelOwner.WEB_PROTECTION)
                    else -> Off(StopReason.CLOSED)
                }
                IdsSettings.updateTunnelState(state)
                IdsSettings.clearLastTunnelState()
            } else if (oldStateString != null) {
                // Older strings use the TunnelStateKey values. For example, "paused" becomes
                // Off(PAUSED), and unrecognised text becomes Off(CLOSED).
                when (oldStateString) {
                    TunnelStateKey.WEB_PROTECTION.value -> {
                        IdsSettings.updateTunnelState(On(TunnelOwner.WEB_PROTECTION))
                    }
                    TunnelStateKey.PCAAS.value -> {
                        IdsSettings.updateTunnelState(On(TunnelOwner.PCAAS))
                    }
                    TunnelStateKey.PAUSED.value -> {
                        IdsSettings.updateTunnelState(Off(StopReason.PAUSED))
                    }
                    TunnelStateKey.OFF.value -> {
                        IdsSettings.updateTunnelState(Off(StopReason.CLOSED))
                    }
                    else -> IdsSettings.updateTunnelState(Off(StopReason.CLOSED))
                }
                IdsSettings.clearLastTunnelState()
            }
        }

        /** store state in settings */
        fun setState(state: VpnTunnelState) {
            IdsSettings.updateTunnelState(state)
        }
    }

    /** clear tunnel owner from state */
    fun resetStoredState() {
        // After this, getOwnerName() returns an empty string until an owner is stored again.
        IdsSettings.setLastTunnelOwner("")
    }

    /** Return enum name of owner if exists */
    fun getOwnerName(): String {
        return try {
            // Reads the separately stored owner, not this instance's owner. valueOf needs the
            // exact enum name and throws IllegalArgumentException for empty or unknown text, which
            // is turned into an empty string.
            TunnelOwner.valueOf(IdsSettings.lastTunnelOwner).name
        } catch (e: IllegalArgumentException) {
            ""
        }
    }

    fun isOff(): Boolean {
        return this is Off
    }

    fun isOn(): Boolean {
        return this is On
    }

    /**
     * Starting counts as owned too, so a tunnel that is still coming up already reports its owner.
     * Stopping and Off never have an owner.
     */
    fun isPcaas(): Boolean {
        return when (this) {
            is On -> this.owner == TunnelOwner.PCAAS
            is Starting -> this.owner == TunnelOwner.PCAAS
            else -> false
        }
    }

    fun isPaused(): Boolean {
       // Only Off reports a pause, so Stopping(PAUSED) is not treated as paused.
       return this is Off && this.reason == StopReason.PAUSED
    }

    fun isFentaRel(): Boolean {
        return when (this) {
            is On -> this.owner == TunnelOwner.WEB_PROTECTION
            is Starting -> this.owner == TunnelOwner.WEB_PROTECTION
            else -> false
        }
    }

    /**
     * Tunnel is ON. Holds reference to the owner module.
     */
    data class On(val owner: TunnelOwner) : VpnTunnelState()

    /**
     * Tunnel is stopping. Holds the stop reason.
     */
    data class Stopping(val reason: StopReason) : VpnTunnelState()

    /**
     * Tunnel is OFF. Holds the stop reason.
     */
    data class Off(val reason: StopReason) : VpnTunnelState()

    /**
     * Tunnel is about to start
     */
    data class Starting(val owner: TunnelOwner) : VpnTunnelState()

    /** serialization */
    fun toJsonString(): String {
        val json = JSONObject()
        when (this) {
            is On -> {
                json.put("tunnel_state", "on")
                // The owner is written as its enum name, which parse() matches back for both On
                // and Starting.
                json.put("tunnel_owner", owner.name)
            }
            is Starting -> {
                json.put("tunnel_state", "starting")
                json.put("tunnel_owner", owner.name)
            }
            is Stopping -> {
                json.put("tunnel_state", "stopping")
                json.put("tunnel_stop_reason", reason.value)
            }
            is Off -> {
                json.put("tunnel_state", "off")
                json.put("tunnel_stop_reason", reason.value)
            }
        }
        return json.toString()
    }
}
