/*
 * What Karma is started with: the sensor name (partner and app id), the app's display name, the
 * sync interval in minutes, the Karma server URL, whether keep-alive is reported, and the app
 * context.
 */
package com.lantavia.karma

data class KarmaConfig(
    val sensorName: String,
    val appDisplayName: String,
    val syncIntervalMinutes: Int,
    val kURL: String,
    val productKeepAlive: Boolean,
    val appContext: String? = null
)
