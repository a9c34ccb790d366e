/*
 * The cloud-facing surfaces of the SDK that EvroVioCloudExtension gathers: account, sign-in,
 * subscription and push. Every answer arrives through the callback.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import org.json.JSONObject

interface CloudAccountInterface {
    fun getAccountInfo(callback: (EvroVioResponse<*, *>) -> Unit)
    fun getGroups(callback: (EvroVioResponse<*, *>) -> Unit, useCache: Boolean, includeContextSubscription: Boolean)
    fun switchContext(contextId: String, callback: (EvroVioResponse<*, *>) -> Unit)
}

interface CloudAuthInterface {
    fun updateClientId(nimbusClientId: String): EvroVioResponse<Any, EvroVioError>
    fun isLoggedIn(): Boolean
    fun login(token: String, loginResponse: (EvroVioResponse<*, *>) -> Unit)
    fun logout(force: Boolean, logoutResponse: (EvroVioResponse<*, *>) -> Unit)
    fun ssoLogin(
        code: String,
        providerId: String,
        pkceVerifier: String? = null,
        bdCodeChallenge: String? = null,
        partnerRedirectUrl: String? = null,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    )
    fun tokenLogin(
        token: String,
        pkceVerifier: String? = null,
        redirectUrl: String? = null,
        loginType: LoginType,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    )
}

interface CloudSubscriptionInterface {
    fun getSubscriptionInfo(subscriptionResponse: (EvroVioResponse<*, *>) -> Unit)
}

interface CloudPushInterface {
    fun handlePush(payload: JSONObject)
}
