/*
 * The VPN feature's stored settings: whether this build supports them, and restoring the session
 * settings at start.
 */
package com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings

interface VpnSettingsService {
    fun isSupportedFeatureSettings(): Boolean

    fun initSessionSettings()
}
