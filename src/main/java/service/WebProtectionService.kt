/*
 * Callback-style facade of the web protection SDK for the bridge: each call sends the matching
 * WEB_PROTECTION command through the SDK, which checks the subscription features before the
 * command reaches the handler, and the command's callback carries the answer.
 */
package service

import android.app.Activity
import app.evrovio.EvroVioManager
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.webprotectiondns.sdk.commands.FentaRelError
import com.lantavia.webprotectiondns.sdk.commands.PauseStatus
import com.lantavia.webprotectiondns.sdk.commands.TunnelStatus
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION
import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain
import org.json.JSONObject

internal class WebProtectionService {

    fun getTunnelStatus(callback: (EvroVioResponse<TunnelStatus, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_GET_STATUS(callback))

    fun startFentaRel(callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_START_PROTECTION(callback))

    fun stopFentaRel(callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_STOP_PROTECTION(callback))

    /**
     * The bridge passes no duration, so the pause lasts DEFAULT_PAUSE_SECONDS.
     */
    fun pauseFentaRel(seconds: Long = DEFAULT_PAUSE_SECONDS, callback: (EvroVioResponse<PauseStatus, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_PAUSE_PROTECTION(seconds, callback))

    fun getThreats(count: Int, fromDate: String?, toDate: String?, callback: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_GET_THREATS(fromDate, toDate, count, 0, callback))

    fun getScanReport(fromDate: String, toDate: String, callback: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_GET_SCAN_REPORT(fromDate, toDate, null, callback))

    fun getTopCategories(date: String, limit: Int, callback: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_GET_TOP_CATEGORIES(date, limit, callback))

    fun addWhitelistDomains(domains: Set<WhitelistedDomain>, callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS(domains, callback))

    fun getWhitelistDomains(callback: (EvroVioResponse<Set<WhitelistedDomain>, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS(callback))

    fun removeWhitelistDomains(domains: Set<String>, callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS(domains, callback))

    fun requestVpnPermission(activity: Activity, callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_REQUEST_VPN_PERMISSION(activity, callback))

    fun checkProfileInstalled(callback: (EvroVioResponse<Boolean, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_PROFILE_INSTALLED(callback))

    fun addExcludedApps(packageNames: Set<String>, callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_ADD_EXCLUDED_APPS(packageNames, callback))

    fun removeExcludedApps(packageNames: Set<String>, callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_REMOVE_EXCLUDED_APPS(packageNames, callback))

    fun getExcludedApps(callback: (EvroVioResponse<Set<String>, FentaRelError>) -> Unit) =
        EvroVioManager.sendCommand(WEB_PROTECTION.CMD_GET_EXCLUDED_APPS(callback))

    companion object {
        const val DEFAULT_PAUSE_SECONDS = 15 * 60L
    }
}
