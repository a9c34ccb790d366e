/*
 * Wraps a single firewall flag, nested inside AppConfig as immutable data.
 */
package com.lantavia.evrovio.model.app_config

data class FentaRelTunnelModeConfig(
    val firewall: Boolean
)
