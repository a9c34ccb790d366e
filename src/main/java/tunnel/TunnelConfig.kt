/*
 * Builds the tunnel's settings from the extras Bundle handed to the tunnel and holds them for
 * later reads. fromBundle copies required keys and returns null as soon as one is missing, while
 * optional keys keep their defaults. The mode string is turned into a TunnelMode only when
 * getTunnelMode is called. The firewall app set may be read and replaced from several threads, so
 * its getter and replaceFirewallApps share the instance lock.
 */
package tunnel

import android.content.Context
import android.os.Bundle
import com.lantavia.evrovio.sdk.core.EvroVioForegroundNotification
import com.lantavia.webprotectiondns.sdk.commands.TunnelMode
import logging.Logger
import java.util.concurrent.CopyOnWriteArraySet
import platform.AndroidVersion

class TunnelConfig {
    var notification: EvroVioForegroundNotification? = null
    var logsEnabled: Boolean = false
    val whitelistedApps: MutableList<String> = mutableListOf()
    var productId: String = ""
    var whitelistId: String = ""
    var dnsIp: String = ""
    var domain: String = ""
    var dohUrl: String = ""
    var metadata: String = ""
    var parental: Boolean = false
    var deviceId: String = ""
    var extId2: String = ""
    var mode: String = "DNS_FIREWALL"

    /**
     * The getter and replaceFirewallApps lock on the same instance, so fetching the set waits for
     * a running replacement. Iterators of CopyOnWriteArraySet work on a snapshot, so iterating
     * while the set changes does not throw.
     */
    @get:Synchronized
    var firewallApps: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()

    /**
     * uppercase() lets lowercase input such as "dns_firewall" match DNS_FIREWALL. A string that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    fun getTunnelMode(): TunnelMode {
        return TunnelMode.valueOf(mode.uppercase())
    }

    @Synchronized
    fun replaceFirewallApps(newApps: Set<String>) {
        // The set is updated in place, so anyone already holding a reference to it
        // sees the new contents.
        firewallApps.retainAll(newApps)
        firewallApps.addAll(newApps)
    }

    companion object {
        private const val TAG = "BdTunnelConfig"

        /**
         * Returns null when the Bundle is null or any required key is missing.
         */
        fun fromBundle(context: Context, extra: Bundle?): TunnelConfig? {
            val result = TunnelConfig()
            if (extra != null) {
                result.logsEnabled = extra.getBoolean("wp.tunnel.logs.enabled", false)
                // The logging switch is applied before the required keys are checked, so it takes
                // effect even when this method later returns null.
                Logger.setLogsEnabled(context, extra.getBoolean("wp.tunnel.logs.enabled", false))
                val whitelistApps = extra.getStringArrayList("wp.tunnel.whitelisted.apps")
                if (whitelistApps != null) {
                    Logger.d(TAG, "Extra whitelisted apps=$whitelistApps")
                    result.whitelistedApps.addAll(whitelistApps)
                } else return null
                // Each required string uses ?: return null, so the first missing key ends parsing.
                result.productId = extra.getString("wp.tunnel.product.id") ?: return null
                Logger.d(TAG, "Extra ProductId=${result.productId}")
                result.whitelistId = extra.getString("wp.tunnel.whitelist.id") ?: return null
                Logger.d(TAG, "Extra WhitelistId=${result.whitelistId}")
                result.dnsIp = extra.getString("wp.tunnel.dns.ip.string") ?: return null
                Logger.d(TAG, "Extra Ip String=${result.dnsIp}")
                result.domain = extra.getString("wp.tunnel.domain") ?: return null
                Logger.d(TAG, "ExtraDomain=${result.domain}")
                result.dohUrl = extra.getString("wp.tunnel.doh.url") ?: return null
                Logger.d(TAG, "ExtraDoHUrl=${result.dohUrl}")
                result.metadata = extra.getString("wp.tunnel.metadata") ?: return null
                Logger.d(TAG, "ExtraMetadata=${result.metadata}")
                // Device id and second external id are optional
                val deviceId = extra.getString("wp.tunnel.device.id")
                if (deviceId != null) {
                    Logger.d(TAG, "ExtraDeviceId=$deviceId")
                    result.deviceId = deviceId
                }
                val extId2 = extra.getString("wp.tunnel.ext.id.2")
                if (extId2 != null) {
                    Logger.d(TAG, "ExtraExtId2=$extId2")
                    result.extId2 = extId2
                }
                result.parental = extra.getBoolean("wp.tunnel.is.parental", false)
                result.mode = extra.getString("wp.tunnel.mode", "DNS_FIREWALL")
                val firewallApps = extra.getStringArrayList("wp.tunnel.firewall.apps")
                if (firewallApps != null) {
                    // Replaces the default empty set, and duplicate package names collapse into
                    // one entry.
                    result.firewallApps = CopyOnWriteArraySet(firewallApps)
                }
                try {
                    // From API 33 the typed getParcelable overload is used, and older versions use
                    // the untyped one. A ClassCastException leaves notification null, but the
                    // config is still returned.
                    result.notification =
                        if (AndroidVersion.isAtLeastTiramisu()) extra.getParcelable(
                            "wp.tunnel.notification.tunnel",
                            EvroVioForegroundNotification::class.java
                        ) else extra.getParcelable("wp.tunnel.notification.tunnel")
                } catch (e: ClassCastException) {
                    Logger.d(TAG, "Error getting serializable for notification=" + e.message)
                }
            } else {
                Logger.d(TAG, "Extra bundle is null")
                return null
            }
            return result
        }
    }
}
