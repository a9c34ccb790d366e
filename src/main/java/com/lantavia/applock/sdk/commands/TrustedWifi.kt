/*
 * A Wi-Fi network trusted by Smart Unlock, by SSID, BSSID and band.
 */
package com.lantavia.applock.sdk.commands

data class TrustedWifi(
    val ssid: String,
    val bssid: String,
    val band: WiFiBand = WiFiBand.UNSPECIFIED
)
