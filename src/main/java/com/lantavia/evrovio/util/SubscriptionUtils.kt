/*
 * Answers whether the user holds an active subscription for one app: a subscription counts when
 * its status is ACTIVE and one of its applications is that app, named by its full id
 * ("<partnerId>.<app>", or the bare app id without a partner). With availableBehaviors, an
 * application listed under another partner's prefix ("<any>.<app>") counts too.
 */
package com.lantavia.evrovio.util

import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionStatus

object SubscriptionUtils {

    fun checkIsSubscriptionActive(
        subscriptionType: String?,
        activeSubscriptions: List<Subscription>,
        partnerId: String?,
        availableBehaviors: Boolean = false
    ): Boolean {
        if (subscriptionType.isNullOrEmpty()) {
            return false
        }
        val fullAppId = if (partnerId.isNullOrEmpty()) subscriptionType else "$partnerId.$subscriptionType"
        return activeSubscriptions.any { subscription ->
            subscription.status == SubscriptionStatus.ACTIVE &&
                subscription.applications.any { application ->
                    application.appId == fullAppId ||
                        (availableBehaviors && application.appId.endsWith(".$subscriptionType"))
                }
        }
    }
}
