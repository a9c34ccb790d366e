/*
 * Decides from the parsed subscription list whether an app's subscription is active. With
 * matchList an active subscription must list the app among its applications (as "<partner>.<app>"
 * or as the bare app id); without it any active subscription counts.
 */
package com.lantavia.evrovio.util

import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionStatus

object SubscriptionUtils {

    fun checkIsSubscriptionActive(
        appId: String?,
        subscriptions: List<Subscription>,
        partnerId: String,
        matchList: Boolean = true
    ): Boolean {
        val active = subscriptions.filter { it.status == SubscriptionStatus.ACTIVE }
        if (!matchList) return active.isNotEmpty()
        val fullAppId = "$partnerId.$appId"
        return active.any { subscription ->
            subscription.applications.any { it.appId == fullAppId || it.appId == appId }
        }
    }
}
