/*
 * What Karma is started with: the sensor name (partner and app id), the app's display name, the
 * sync interval in minutes, the Karma server URL, whether keep-alive is reported, and the app
 * context. Karma.initDefault gives only the first two: a 15-minute sync, no custom server URL (an
 * empty one is not stored, so the default service is used) and keep-alive on.
 */
package com.lantavia.karma

data class KarmaConfig(
    val sensorName: String,
    val appDisplayName: String,
    val syncIntervalMinutes: Int = 15,
    val kURL: String = "",
    val productKeepAlive: Boolean = true,
    val appContext: String? = null
)
