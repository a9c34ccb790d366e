/*
 * Carries a subscription's billing and renewal details, each field tagged with the key it is
 * serialized under.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import com.google.gson.annotations.SerializedName

/**
 * Unknown numbers default to Int.MIN_VALUE and strings to empty; autoRenew has no default, so
 * callers must pass it, possibly null.
 */
data class Metadata(
    @SerializedName("billingCycle") val billingCycle: Int = Int.MIN_VALUE,
    @SerializedName("billingDate") val billingDate: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("billingPeriod") val billingPeriod: String = "",
    @SerializedName("autoRenew") val autoRenew: Boolean?,
    @SerializedName("autoRenewChangeTs") val autoRenewChangeTs: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("platformName") val platformName: String = "",
)
