/*
 * One link of a chat alert with the cloud's verdict: clean or not, the threat names
 * (statusMessage) and the short-link details.
 */
package com.lantavia.belbedex.sdk.commands

data class URLAlert(
    val url: String,
    val isClean: Boolean,
    val statusMessage: List<String>?,
    val isNewShortLink: Boolean,
    val shortLinkTypes: List<String>?
)
