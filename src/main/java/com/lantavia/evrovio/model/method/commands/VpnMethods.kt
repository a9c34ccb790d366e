/*
 * Translates VPN method names received as strings into VpnMethods constants. fromString scans the
 * entries in declaration order and returns the first whose methodName equals the input, or
 * NOT_SUPPORTED otherwise; a null input skips the scan and goes straight to NOT_SUPPORTED.
 */
package com.lantavia.evrovio.model.method.commands

enum class VpnMethods (val methodName:String) {
    CONNECT("connectVpn"),
    DISCONNECT("disconnectVpn"),
    LOCATIONS("locationsVpn"),
    PROTOCOLS("protocolsVpn"),
    FETCH_IP("fetchIpVpn"),
    CONFIGURE("configureVpn"),
    IS_CONFIGURED("isConfiguredVpn"),
    GET_REMAINING_TRAFFIC("getRemainingTrafficVpn"),
    GET_STATE("getStateVpn"),
    /**
     * This name differs from the web protection enum's "requestVpnPermissionForFentaRel", so
     * each enum resolves only its own string.
     */
    REQUEST_VPN_PERMISSION("requestVpnPermissionVpn"),
    PROFILE_INSTALLED("profileInstalledVpn"),
    CURRENT_VPN_PROVIDER("currentVpnProviderVpn"),
    SET_SETTING("setSettingVpn"),
    GET_SETTING("getSettingVpn"),
    SET_SETTING_RESOURCE("setSettingResourceVpn"),
    GET_SETTING_RESOURCE("getSettingResourceVpn"),
    REFRESH_STATISTICS("refreshStatisticsVpn"),
    SETUP_VPN_FEATURE_SETTINGS("setupVpnFeatureSettingsVpn"),
    ATTACH_ENGAGEMENT_NOTIFICATIONS_IF_NEEDED("attachEngagementNotificationsIfNeeded"),
    PAUSE_ENGAGEMENT_NOTIFICATIONS("pauseEngagementNotifications"),
    /**
     * Exact comparison means "getConnectionInfo" without the Android suffix resolves to
     * NOT_SUPPORTED.
     */
    GET_CONNECTION_INFO("getConnectionInfoAndroid"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): VpnMethods {
            return if (methodName != null) {
                VpnMethods.entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            } else NOT_SUPPORTED
        }
    }
}
