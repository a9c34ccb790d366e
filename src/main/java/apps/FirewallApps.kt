/*
 * The packages whose connections the tunnel's firewall blocks (VpnBridge.isBlockedApp matches
 * each flow's package against them). The set is handed to the tunnel service when it starts.
 */
package apps

import java.util.concurrent.CopyOnWriteArraySet

object FirewallApps {
    private val apps = CopyOnWriteArraySet<String>()

    fun firewallApps(): Set<String> = apps
}
