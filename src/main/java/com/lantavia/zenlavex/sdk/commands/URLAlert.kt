/*
 * One URL found in an SMS or a notification, with the cloud verdict: clean or not, and the status
 * messages (threat kinds) the cloud gave for it.
 */
package com.lantavia.zenlavex.sdk.commands

data class URLAlert(
    val url: String,
    val isClean: Boolean,
    val statusMessage: List<String?>,
)
