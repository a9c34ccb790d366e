/*
 * Keeps the firewall tunnel's persisted settings in one private preferences file, which is opened
 * lazily through the EvroVioProvider context the first time it is used. Tunnel state is stored as a
 * JSON string. updateTunnelState reads the previous state, saves the new one and records the owner
 * of a tunnel that was on. It posts a TunnelTransition on stateEvents only for settled states. The
 * excluded-app list is edited on a copy and committed before the tunnel is restarted, and the
 * other members persist single values under fixed keys with fixed defaults.
 */
package firewall

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import androidx.lifecycle.MutableLiveData
import logging.Logger
import app.tunnel.StopReason
import app.tunnel.VpnTunnelState

object IdsSettings {

    private const val TAG = "IdsSettings"

    /**
     * The file is opened on first access, so the provider's context must be ready by then.
     */
    private val sharedPrefs by lazy {
        loadPreferences()
    }
    private fun loadPreferences(): SharedPreferences {
        return EvroVioProvider.context.getSharedPreferences("ncc_shared_file", Context.MODE_PRIVATE)
    }

    private val preferences: SharedPreferences
        get() {
            return sharedPrefs
        }

    /**
     * Receives one TunnelTransition per settled state change; Starting and Stopping states are
     * never posted.
     */
    val stateEvents = MutableLiveData<IdsManager.TunnelTransition>()

    private const val TUNNEL_SHOULD_BE_ON = "tunnel.should.be.on"
    fun isTunnelShouldBeOn(): Boolean = preferences.getBoolean(TUNNEL_SHOULD_BE_ON, false)
    fun setTunnelShouldBeOn(value: Boolean) {
        preferences.edit {
            putBoolean(TUNNEL_SHOULD_BE_ON, value)
        }
    }
    /**
     * Writes true only when the key has never been written, so a false that was stored explicitly
     * is kept.
     */
    internal fun initTunnelShouldBeOn() {
        if (!preferences.contains(TUNNEL_SHOULD_BE_ON)) {
            setTunnelShouldBeOn(true)
        }
    }

    /**
     * Example: with On stored and Off passed in, the On state's owner is saved, Off is stored and
     * TunnelTransition(On, Off) is posted. If Starting is passed, it is stored but nothing is
     * posted, so the next settled update reports Starting as the old state.
     */
    fun updateTunnelState(state: VpnTunnelState) {
        val oldState = readTunnelState()
        saveTunnelState(state)

        if (oldState is VpnTunnelState.On) {
            setLastTunnelOwner(oldState.owner.name)
        }

        if (state is VpnTunnelState.Starting || state is VpnTunnelState.Stopping) {
            return
        }

        val transition = IdsManager.TunnelTransition(oldState, state)
        Handler(Looper.getMainLooper()).post { stateEvents.value = transition }
    }

    private fun saveTunnelState(state: VpnTunnelState) {
        val oldState = readTunnelState()

        // Leaving On for any off state records the owner and seeds the should-be-on flag before
        // the new state overwrites the old one.
        if (state.isOff() && oldState is VpnTunnelState.On) {
            setLastTunnelOwner(oldState.owner.name)
            initTunnelShouldBeOn()
        }

        preferences.edit {
            putString("vpn_tunnel_state", state.toJsonString())
        }
    }

    val tunnelState: VpnTunnelState
        get() = readTunnelState()

    private fun readTunnelState(): VpnTunnelState {
        return preferences.getString("vpn_tunnel_state", null)
            ?.let { VpnTunnelState.parse(it) }
            ?: VpnTunnelState.Off(StopReason.CLOSED)
    }

    fun addExcludedApps(apps: Set<String>) {
        // The set is copied because the instance returned by getStringSet must not be modified in
        // place.
        val excludedApps = excludedApps.toMutableSet()
        // An empty input is always contained, so it returns without writing or restarting.
        if (excludedApps.containsAll(apps)) {
            Logger.logd(TAG, "Apps already in the excluded list, not adding again.")
            return
        }
        // Null or empty package names are dropped before they are added.
        apps.filter { it.isNotNullOrEmpty() }.let { excludedApps.addAll(it) }

        // commit writes synchronously, so the list is persisted before restartTunnel is called.
        preferences.edit(commit = true) {
            putStringSet("excluded_apps_list", excludedApps)
        }

        IdsManager.restartTunnel()
    }

    val excludedApps: Set<String>
        get() {
            return preferences.getStringSet("excluded_apps_list", emptySet()) ?: emptySet()
        }

    fun removeExcludedApps(apps: Set<String>) {
        var packagesBeenRemoved = false
        val excludedApps = excludedApps.toMutableSet()
        // Stops at the first requested package that is currently excluded; that alone decides
        // whether to commit and restart.
        for (packageName in apps) {
            if (excludedApps.contains(packageName)) {
                packagesBeenRemoved = true
                break
            }
        }

        excludedApps.removeAll(apps)

        // The set is written either way: synchronously when something was removed, asynchronously
        // otherwise.
        preferences.edit(commit = packagesBeenRemoved) {
            putStringSet("excluded_apps_list", excludedApps)
        }
        if (packagesBeenRemoved) {
            IdsManager.restartTunnel()
        }
    }

    /**
     * Read once when the object is initialized, not on each access; a non-string value under the
     * key gives null.
     */
    val lastTunnelState: String? = try {
        preferences.getString("last.tunnel.state", null)
    } catch (e: ClassCastException) {
        null
    }

    /**
     * The same key read as a Boolean, also only once at initialization; an absent key or a string
     * value gives null.
     */
    val lastTunnelStateFlag: Boolean? = if (preferences.contains("last.tunnel.state")) {
        try {
            preferences.getBoolean("last.tunnel.state", false)
        } catch (e: ClassCastException) {
            null
        }
    } else {
        null
    }

    fun clearLastTunnelState() {
        preferences.edit {
            remove("last.tunnel.state")
        }
    }

    val lastTunnelOwner: String
        get() {
            // Gives an empty string when no owner has been recorded.
            return preferences.getString("last.tunnel.owner", "") ?: ""
        }

    fun setLastTunnelOwner(owner: String) {
        preferences.edit {
            putString("last.tunnel.owner", owner)
        }
    }

    val pauseEndTime: Long
        get() = preferences.getLong("pause_end_time", 0)

    fun setPauseEndTime(endTime: Long) {
        preferences.edit {
            putLong("pause_end_time", endTime)
        }
    }

    fun setLastTunnelMode(mode: String) {
        Logger.logi(TAG, "Setting tunnel mode to $mode")
        preferences.edit {
            putString("last.tunnel.mode", mode)
        }
    }

    fun getLastTunnelMode(): String {
        // Falls back to DNS_FIREWALL when no mode has been saved.
        return preferences.getString("last.tunnel.mode", "DNS_FIREWALL") ?: "DNS_FIREWALL"
    }

    fun getLastDnsServersUpdate(): String? = preferences.getString("LAST_DNS_SERVERS_UPDATE", null)
    fun setLastDnsServersUpdate(updateJson: String?) = preferences.edit {
        putString("LAST_DNS_SERVERS_UPDATE", updateJson)
    }

    /**
     * Returns -1 when no time has been stored.
     */
    fun getLastDnsServersUpdateTime(): Long = preferences.getLong("LAST_DNS_SERVERS_UPDATE_TIME", -1)
    fun setLastDnsServersUpdateTime(time: Long) = preferences.edit {
        putLong("LAST_DNS_SERVERS_UPDATE_TIME", time)
    }

    fun getLastDnsState() = preferences.getInt("LAST_DNS_STATE", 0)
    fun setLastDnsState(state: Int) = preferences.edit {
        putInt("LAST_DNS_STATE", state)
    }
}
