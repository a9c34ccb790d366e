/*
 * Moshi-mapped data of a domain-blocked notification: the blocked domain, the threats it was
 * blocked for, and when the block was handled (epoch milliseconds).
 */
package com.lantavia.evrovio.fentarel.internal.model.notifications

import com.squareup.moshi.Json

internal data class FentaRelDomainBlockedNotificationPayload(
    @Json(name = "domain")
    val domain: String,
    @Json(name = "block_reason")
    val blockReason: List<String>,
    @Json(name = "timestamp")
    val timestamp: Long
)
