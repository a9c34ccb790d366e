/*
 * Holds immutable configuration values: strings, optional string lists, boolean flags and a nested
 * FentaRelTunnelModeConfig, with no logic of its own.
 */
package com.lantavia.evrovio.model.app_config

/**
 * Data class equality compares every field, and a null list is not equal to an empty one.
 */
data class AppConfig(
    val appIdAndroid: String,
    val additionalFeatureAppIdsAndroid: List<String>?,
    val additionalManagementAppIds: List<String>?,
    val partnerId: String,
    val partnerName: String,
    val appName: String,
    val partnerModules: List<String>?,
    val karmaUrl: String,
    val productIdWhitelistAndroid: String,
    val typeLogin: String,
    val iotDeviceInventoryNotificationIsSupported: Boolean,
    val vpnEngagementNotificationsSupported: Boolean,
    val fentaRelTunnelMode: FentaRelTunnelModeConfig,
    val karmaReportsSupported: Boolean
)
