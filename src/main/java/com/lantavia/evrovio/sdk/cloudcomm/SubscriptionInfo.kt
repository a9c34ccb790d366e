/*
 * One app's subscription as SubscriptionApi.getSubscription reads it back from SubscriptionService:
 * the service and key, its dates (epoch, Int.MIN_VALUE when unknown), slots, licence, price,
 * billing metadata and the features it grants, and when it was cached.
 */
package com.lantavia.evrovio.sdk.cloudcomm

data class SubscriptionInfo internal constructor(
    val serviceId: String?,
    val key: String?,
    val fullAppId: String,
    val serviceName: String?,
    val startDateEpoch: Long,
    val endDateEpoch: Long,
    val renewDateEpoch: Long,
    val slots: Int,
    val owner: String?,
    val licenseType: String?,
    val productId: String?,
    val subscriptionState: String?,
    val price: Double?,
    val currency: String?,
    val period: String?,
    val quantity: Int,
    val description: String?,
    internal val appParams: AppParams,
    val metadata: Metadata,
    val features: List<String>?,
    val cachedTimestamp: Long,
    /**
     * The features as the feature service lists them at the moment of a request; set on a copy.
     */
    val subscriptionFeatures: List<String>? = null
)
