/*
 * Declares one handler method per web protection command, each taking the matching typed command
 * from WEB_PROTECTION, so a dispatcher can route every command to its own method. The methods
 * return nothing, so no result comes back through the call itself.
 */
package com.lantavia.webprotectiondns.sdk.commands

interface CommandsHandler {

    /**
     * Whitelisted domains and excluded apps each get matching add, get and remove methods.
     */
    fun addWhitelistDomains(cmd: WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS)
    fun getWhitelistedDomains(cmd: WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS)
    fun removeWhitelistDomains(cmd: WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS)

    fun addExcludedApps(cmd: WEB_PROTECTION.CMD_ADD_EXCLUDED_APPS)
    fun getExcludedApps(cmd: WEB_PROTECTION.CMD_GET_EXCLUDED_APPS)
    fun removeExcludedApps(cmd: WEB_PROTECTION.CMD_REMOVE_EXCLUDED_APPS)
    fun getProfileInstalled(cmd: WEB_PROTECTION.CMD_PROFILE_INSTALLED)
    fun getScanReport(cmd: WEB_PROTECTION.CMD_GET_SCAN_REPORT)
    fun getStatus(cmd: WEB_PROTECTION.CMD_GET_STATUS)
    fun getThreats(cmd: WEB_PROTECTION.CMD_GET_THREATS)
    fun getThreatsCount(cmd: WEB_PROTECTION.CMD_GET_THREATS_COUNT)
    fun getTopCategories(cmd: WEB_PROTECTION.CMD_GET_TOP_CATEGORIES)
    fun pauseProtection(cmd: WEB_PROTECTION.CMD_PAUSE_PROTECTION)
    fun startProtection(cmd: WEB_PROTECTION.CMD_START_PROTECTION)
    fun stopProtection(cmd: WEB_PROTECTION.CMD_STOP_PROTECTION)
    fun requestVPNPermission(cmd: WEB_PROTECTION.CMD_REQUEST_VPN_PERMISSION)
}
