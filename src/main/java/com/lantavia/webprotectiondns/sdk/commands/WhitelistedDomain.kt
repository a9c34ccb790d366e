/*
 * A whitelisted domain and its timeout: seconds from now when it is added, the absolute expiry
 * time in milliseconds when it is read back from the store (Long.MAX_VALUE never expires).
 */
package com.lantavia.webprotectiondns.sdk.commands

data class WhitelistedDomain(val domain: String, val timeout: Long)
