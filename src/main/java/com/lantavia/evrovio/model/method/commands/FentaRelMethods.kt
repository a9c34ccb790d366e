/*
 * Resolves web protection method names to FentaRelMethods constants by exact methodName
 * match, with NOT_SUPPORTED for null or unknown input. Because the scan returns the first match in
 * declaration order, each methodName must stay unique for every constant to be reachable.
 */
package com.lantavia.evrovio.model.method.commands

enum class FentaRelMethods(val methodName: String) {
    GET_WEB_PROTECTION_STATUS_ANDROID("getFentaRelStatusAndroid"),
    START_WEB_PROTECTION("startFentaRel"),
    STOP_WEB_PROTECTION("stopFentaRel"),
    PAUSE_WEB_PROTECTION("pauseFentaRel"),
    GET_THREATS("getThreats"),
    GET_SCAN_REPORT("getScanReport"),
    GET_TOP_CATEGORIES("getTopCategories"),
    /**
     * Wire names need not mirror constant names: ADD_WHITELIST_DOMAINS is reached only through
     * "addToWhitelistDomains".
     */
    ADD_WHITELIST_DOMAINS("addToWhitelistDomains"),
    GET_WHITELIST_DOMAINS("getWhitelistDomains"),
    REMOVE_WHITELIST_DOMAINS("removeFromWhitelistDomains"),
    REQUEST_VPN_PERMISSION("requestVpnPermissionForFentaRel"),
    CHECK_PROFILE_INSTALLED("checkProfileInstalled"),
    ADD_EXCLUDED_APPS("addExcludedAppsAndroid"),
    REMOVE_EXCLUDED_APPS("removeExcludedAppsAndroid"),
    GET_EXCLUDED_APPS("getExcludedAppsAndroid"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): FentaRelMethods {
            return if (methodName != null) {
                FentaRelMethods.entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            } else NOT_SUPPORTED
        }
    }
}
