/*
 * The data scheme and authorities of the intent filter the push notifications receiver is
 * registered with.
 */
package com.lantavia.evrovio.model.push.receiver

data class PushReceiverConfig(
    val intentFilterDataSchema: String,
    val intentFilterDataAuthorities: List<PushReceiverIntentFilterDataAuthority>
)
