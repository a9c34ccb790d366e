/*
 * Carries one application entry of a subscription, read from the app_id key.
 */
package com.lantavia.evrovio.model.subscriptions

import com.squareup.moshi.Json

data class SubscriptionApplication(
    @Json(name = "app_id") val appId: String
)
