/*
 * Holds one subscription read from JSON, with each @Json name giving the wire key for its
 * property, such as active_slots for activeSlots.
 */
package com.lantavia.evrovio.model.subscriptions

import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionStatus
import com.squareup.moshi.Json

data class Subscription(
    @Json(name = "slots") val maxSlots: Int,
    @Json(name = "active_slots") val activeSlots: Int,
    @Json(name = "status") val status: SubscriptionStatus,
    @Json(name = "applications") val applications: List<SubscriptionApplication>
)
