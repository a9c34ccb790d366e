/*
 * One data authority (host and optional port) of the push notifications receiver's intent filter.
 */
package com.lantavia.evrovio.model.push.receiver

data class PushReceiverIntentFilterDataAuthority(
    val host: String?,
    val port: String?
)
