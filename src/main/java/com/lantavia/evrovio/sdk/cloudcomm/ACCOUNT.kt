/*
 * The account events the SDK dispatches (EventDispatcher.dispatchEvent): the credentials were
 * refused by the cloud, with the reason when the cloud named one, and an app's subscription
 * changed, with the answer the subscription check gave and the status it maps to.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.Events

sealed class ACCOUNT : Events() {

    data class EVT_WRONG_CREDENTIALS(val reason: WrongCredentialsReason?) : ACCOUNT()

    data class EVT_SUBSCRIPTION_CHANGED(
        val appId: String,
        val subscriptionResponse: EvroVioResponse<SubscriptionInfo, EvroVioError>,
        val status: SubscriptionStatus
    ) : ACCOUNT()
}
