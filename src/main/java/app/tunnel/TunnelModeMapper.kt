/*
 * Maps the SDK tunnel mode to the local DNS filter mode. Firewall mode picks a filter by Android
 * version, and plain DNS mode turns filtering off.
 */
package app.tunnel

import android.os.Build
import com.lantavia.webprotectiondns.sdk.commands.TunnelMode

object TunnelModeMapper {

    var isParentalControlStarted: Boolean = false

    fun filterModeFor(tunnelMode: TunnelMode): DnsFilterMode {
        return when (tunnelMode) {
            TunnelMode.DNS_FIREWALL -> {
                // P is API level 28. Devices below it get the older firewall filter, and all other
                // devices get the newer one.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    DnsFilterMode.FILTER_ANDROID8_BELOW
                }
                else {
                    DnsFilterMode.FILTER_ANDROID9_ABOVE
                }
            }
            TunnelMode.DNS -> DnsFilterMode.NONE
        }
    }

    fun isDnsFirewall(tunnelMode: TunnelMode) : Boolean {
        return tunnelMode == TunnelMode.DNS_FIREWALL
    }

}
