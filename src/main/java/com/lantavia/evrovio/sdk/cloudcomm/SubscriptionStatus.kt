/*
 * State of an app's subscription as the cloud and SubscriptionService report it.
 */
package com.lantavia.evrovio.sdk.cloudcomm

enum class SubscriptionStatus {
    ACTIVE,
    NOT_ACTIVE,
    NO_SLOTS,
    DUPLICATED_CHECK
}
