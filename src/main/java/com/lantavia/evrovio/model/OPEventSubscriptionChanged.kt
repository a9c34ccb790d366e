/*
 * Subscription-change event carrying an app id, status and subscription details, or an error code
 * and message. Every field defaults to null. Status has no @Json name, so Moshi uses its property
 * name as the key.
 */
package com.lantavia.evrovio.model

import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionInfo
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionStatus
import com.lantavia.evrovio.sdk.core.Events
import com.squareup.moshi.Json

public data class OPEventSubscriptionChanged(
    @Json(name = "app_id")
    val appId: String? = null,
    val status: SubscriptionStatus? = null,

    @Json(name = "subscription_info")
    val subscriptionInfo: SubscriptionInfo? = null,

    @Json(name = "error_code")
    val errorCode: String? = null,

    @Json(name = "error_message")
    val errorMessage: String? = null
) : Events()
