/*
 * Carries a subscription's billing and renewal details, each field tagged with the key it is
 * serialized under.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import serialization.FieldKey

/**
 * Unknown numbers default to Int.MIN_VALUE and strings to empty; autoRenew has no default, so
 * callers must pass it, possibly null.
 */
data class Metadata(
    @FieldKey("billingCycle") val billingCycle: Int = Int.MIN_VALUE,
    @FieldKey("billingDate") val billingDate: Long = Int.MIN_VALUE.toLong(),
    @FieldKey("billingPeriod") val billingPeriod: String = "",
    @FieldKey("autoRenew") val autoRenew: Boolean?,
    @FieldKey("autoRenewChangeTs") val autoRenewChangeTs: Long = Int.MIN_VALUE.toLong(),
    @FieldKey("platformName") val platformName: String = "",
)
