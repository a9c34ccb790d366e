/*
 * Wi-Fi frequency bands from 2.4 to 60 GHz, plus UNSPECIFIED.
 */
package com.lantavia.applock.sdk.commands

enum class WiFiBand {
    WIFI_BAND_24_GHZ,
    WIFI_BAND_5_GHZ,
    WIFI_BAND_6_GHZ,
    WIFI_BAND_60_GHZ,
    UNSPECIFIED
}
