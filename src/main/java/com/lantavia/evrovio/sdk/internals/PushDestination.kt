/*
 * A push destination: the device id and app id a push is addressed to, and, when fixed, whether
 * registering for it goes through events or notifications.
 */
package com.lantavia.evrovio.sdk.internals

data class PushDestination(
    val deviceId: String?,
    val appId: String?,
    val pushType: PushType? = null
)
