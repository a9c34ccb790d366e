/*
 * A push destination: the app id and device id a push is addressed to, and whether it is
 * registered for events or notifications (null lets the registration decide).
 */
package com.lantavia.evrovio.sdk.internals

data class PushDestination(
    val appId: String? = null,
    val deviceId: String? = null,
    val pushType: PushType? = null
)
