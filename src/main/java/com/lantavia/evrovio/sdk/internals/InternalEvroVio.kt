/*
 * Groups the SDK's internal entry points for credentials, subscriptions, account info and push
 * registration, each passing the work to a session, cloud-communication or manager object. Every
 * subscription call first passes through isValidAppId, then addresses the cloud with the full id
 * built as partnerId + '.' + shortAppId. The cache-first methods answer the caller from local data
 * when it exists, then refresh from the cloud with a null callback, so the caller gets one result
 * rather than two. The JWT credential path answers on the main dispatcher, while the session-token
 * path answers synchronously on the caller's thread.
 */
package com.lantavia.evrovio.sdk.internals

import android.content.Context
import app.settings.AppSettings
import com.lantavia.evrovio.sdk.cloudcomm.AccountApi
import com.lantavia.evrovio.sdk.cloudcomm.AccountInfo
import com.lantavia.evrovio.sdk.cloudcomm.DeviceRegistrationApi
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionApi
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionInfo
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ServerError
import app.events.EventsManager
import connect.login.ConnectLoginCloudComm
import connect.login.ConnectLoginManager
import connect.login.ConnectSessionState
import notifications.NotificationRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.belrero.JwtLoginManager
import app.belrero.SharedCloudComm
import app.error.AppError

object InternalEvroVio {
    //region User (login, OAuth token, JWT token, etc.)


    fun getDeviceId() = ConnectSessionState.getDeviceId()

    fun getExtId2() = ConnectSessionState.getExtId()

    fun getAutologinInfo(): JSONObject? {
        // Builds a new JSONObject from the string form of the last response, so removing
        // "user_token" strips it only from the returned copy. The result is null when no response
        // is stored.
        return ConnectLoginCloudComm.getLastResponse()?.toString()?.let { JSONObject(it) }?.apply {
            remove("user_token")
        }
    }

    /**
     * Get the user credential.
     *
     *
     * Note: The credential is only available after the user has logged in.
     *
     * @param callback receives the retrieved credential or an error
     */
    fun getCredentials(callback: (EvroVioResponse<Credentials, EvroVioError>) -> Unit): Unit =
        EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn).let { notLoggedInError ->

            if (!ConnectSessionState.isLoggedIn()) {
                // Login is checked first, so a logged-out user gets NotLoggedIn without any token
                // lookup.
                callback(notLoggedInError)
                return@let
            }

            if (AppSettings.isJwtEnabled) {
                // The JWT token is fetched on the IO dispatcher. An empty token maps to
                // NotLoggedIn, a message error to WrongCredentials, and a coded error to a server
                // Other error that carries its code and message.
                CoroutineScope(Dispatchers.IO).launch {
                    val result = try {
                        val access = JwtLoginManager.getAccessToken()
                        if (access.isNotEmpty()) EvroVioResponse.Success(Credentials.AccessToken(access))
                        else notLoggedInError
                    } catch (e: AppError.Four0Nine) {
                        EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.WrongCredentials))
                    } catch (e: AppError.Other) {
                        EvroVioResponse.Error(
                            EvroVioResponseError.Server(
                                ServerError.Other(
                                    e.code,
                                    e.errorMessage
                                )
                            )
                        )
                    }
                    // The result is delivered on the main dispatcher, so the callback can touch
                    // the UI.
                    withContext(Dispatchers.Main) { callback(result) }
                }
            } else {
                // On this path the callback runs synchronously on the calling thread, and only for
                // a non-null, non-empty session token.
                ConnectSessionState.getToken()?.also {
                    if (it.isNotEmpty()) {
                        callback(EvroVioResponse.Success(Credentials.UserToken(it)))
                    }
                }
            }
        }
    //endregion

    // region Subscription
    /**
     * Sync with the cloud the list of user subscriptions.
     *
     * @return the sync result or an error
     */
    fun syncSubscriptions() = SubscriptionApi.syncSubscriptions()

    /**
     * Checks run in this order: an empty short id, then a missing partner id, then a short id that
     * already contains the partner id. Each failure is reported to the callback only when one is
     * given. For partner "p1", "vpn" passes and later becomes "p1.vpn", while "p1.vpn" is rejected
     * as AppId, so the prefix is never doubled.
     */
    private fun isValidAppId(shortAppId: String,
                             subscriptionResponse: ((EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit)?): Boolean
    {
        if (shortAppId.isEmpty()) {
            subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))
            return false
        }

        val partnerId = EvroVioProvider.partnerId
        if (partnerId.isNullOrEmpty()) {
            subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId))
            return false
        }

        if (shortAppId.contains(EvroVioProvider.partnerId.toString())) {
            subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))
            return false
        }

        return true
    }

    /**
     * Get from cache if existing and asynchronously check from cloud the subscription of the current user
     * from a service.
     *
     * @param shortAppId The application short id
     * @param subscriptionResponse (EvroVioResponse<SubscriptionInfo, EvroVioError?> lambda containing the subscription
     *  information or an error
     */
    fun getSubscriptionCache(shortAppId: String,
                             subscriptionResponse: (EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit): Unit =
        isValidAppId(shortAppId, null).run {
            // Validation runs with a null callback, so an invalid id gets no response at all here.
            if(!this) return@run

            val subscription = SubscriptionApi.getSubscription(EvroVioProvider.partnerId + '.' + shortAppId)
            if (subscription != null) {
                subscriptionResponse(EvroVioResponse.Success(subscription))
            }

            // The cloud check runs without forcing. It receives the caller's callback only when
            // nothing was cached, so the caller is answered either by the cache or by the cloud,
            // not both.
            checkSubscription(false, shortAppId, null, null, if(subscription != null) null else subscriptionResponse)
        }

    /**
     * Validation errors go straight to subscriptionResponse. A valid id reaches SubscriptionApi in
     * its partner-prefixed form, together with force and the optional service and device ids.
     */
    fun checkSubscription(force: Boolean, shortAppId: String, serviceId: String? = null, deviceId: String? = null,
                          subscriptionResponse: ((EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit)?) =
        isValidAppId(shortAppId, subscriptionResponse).run {
            if(!this) return@run

            SubscriptionApi.checkSubscription(
                force,
                EvroVioProvider.partnerId + '.' + shortAppId,
                subscriptionResponse,
                serviceId,
                deviceId
            )
        }

    fun getSubscription(shortAppId: String) =
        isValidAppId(shortAppId, null).run {
            // With no callback to report to, an invalid id simply yields null.
            if(!this) return@run null

            SubscriptionApi.getSubscription(EvroVioProvider.partnerId + '.' + shortAppId)
        }

    /**
     * Check from cloud the subscription of a service.
     *
     * @param shortAppId The application short id
     * @param subscriptionResponse (EvroVioResponse<SubscriptionInfo, EvroVioError?> lambda containing the subscription
     *  information or an error
     */
    fun checkSubscription(
        shortAppId: String,
        subscriptionResponse: (EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit
    ) = isValidAppId(shortAppId, subscriptionResponse).run {
        if(!this) return@run

        SubscriptionApi.checkSubscription(
            EvroVioProvider.partnerId + '.' + shortAppId,
            subscriptionResponse
        )
    }

    /**
     * Get the features of the user subscriptions.
     *
     * @return set of [String] the subscription features
     */
    fun getSubscriptionFeatures() = FeaturesManager.getAllFeatures()
    // endregion

    //region UserInfo
    fun getUserInfo(callback: ((EvroVioResponse<Pair<AccountInfo, String?>, EvroVioError>) -> Unit)?, forced: Boolean = false) {
        // Passes forced through to AccountApi. On success it pairs the account info with the
        // cached raw cloud response, which may be null. A null callback still triggers the
        // request, but the result is discarded.
        AccountApi.getAccountInfo({
            when (it) {
                is EvroVioResponse.Success -> {
                    val cloudResponse = AccountApi.getCachedAccountInfoCloudResponse()
                    callback?.invoke(EvroVioResponse.Success(Pair(it.response, cloudResponse)))
                }
                is EvroVioResponse.Error -> callback?.invoke(EvroVioResponse.Error(it.error))
            }
        }, forced)
    }

    fun getUserInfoCache(callback: (EvroVioResponse<Pair<AccountInfo, String?>, EvroVioError>) -> Unit) {
        var cb: ((EvroVioResponse<Pair<AccountInfo, String?>, EvroVioError>) -> Unit)? = callback

        AccountApi.getCachedAccountInfo().also {
            // A non-zero settings timestamp allows the cached answer. In that case cb is cleared,
            // so the refresh in getUserInfo below runs silently and the caller is answered once.
            // With a zero timestamp, the caller waits for the cloud result instead.
            if (ConnectLoginManager.getInstance().getSettingsTimestamp() != 0L) {
                cb = null
                callback(EvroVioResponse.Success(Pair(it, AccountApi.getCachedAccountInfoCloudResponse())))
            }
        }

        getUserInfo(cb)
    }
    // endregion

    //region Misc
    fun refreshDeviceRegistration(callback: (EvroVioResponse<Unit, EvroVioError>) -> Unit) {
        DeviceRegistrationApi.refreshDeviceRegistration(callback)
    }

    /**
     * A null or empty device id falls back to the session device id, while "d1" stays "d1".
     */
    private fun deviceIdOrDefault(deviceId: String?) =
        deviceId.takeIf { !it.isNullOrEmpty() } ?: ConnectSessionState.getDeviceId()

    private fun registerToEvents(context: Context, appId: String, deviceId: JSONObject) =
        EventsManager(context).sendCachedEvent(appId, deviceId, null)

    private fun registerToNotifications(context: Context, appId: String, deviceId: JSONObject) =
        NotificationRegistrar(context).register(appId, deviceId, null)

    fun funExtraPushRegisterMgmt(mutableList: List<PushDestination>) {
        EvroVioProvider.run {
            this.context
        }.let { context ->
            EvroVioProvider.run {
                // Without a partner id nothing is registered. Otherwise every destination is
                // registered under "<partnerId>.connect_mgmt", for example "p1.connect_mgmt".
                this.partnerId
            }
                .takeIf { !it.isNullOrEmpty() }
                ?.let { "$it.connect_mgmt" }
                ?.let { appId ->
                    mutableList
                        .filter { null != it.appId }
                        .forEach { dest ->
                            JSONObject().also { deviceIdJson ->
                                deviceIdJson.put("app_id", dest.appId)
                                // Destinations with a null appId were filtered out above. Routing
                                // follows the explicit push type: EVENT goes to events and
                                // NOTIFICATION goes to notifications. With neither type, only
                                // appId "all" with deviceId "all" registers for notifications, and
                                // every other destination falls back to events.
                                deviceIdJson.put("device_id", deviceIdOrDefault(dest.deviceId))
                            }.let { deviceIdJson ->
                                if (PushType.EVENT == dest.pushType) {
                                    registerToEvents(context, appId, deviceIdJson)
                                } else if (PushType.NOTIFICATION == dest.pushType) {
                                    registerToNotifications(context, appId, deviceIdJson)
                                } else if ("all" == dest.appId && "all" == dest.deviceId) {
                                    // This check reads the raw dest.deviceId, so a null device id
                                    // never matches "all" here, even though it is replaced by the
                                    // session id in the JSON.
                                    registerToNotifications(context, appId, deviceIdJson)
                                } else {
                                    registerToEvents(context, appId, deviceIdJson)
                                }
                            }
                        }
                }
        }
    }

    /**
     * Passes the timeout and callback straight to SharedCloudComm, and the callback receives a
     * Boolean status.
     */
    fun getServerStatus(timeout: Int, callback: (Boolean) -> Unit) =
        SharedCloudComm.checkServerStatus(timeout, callback)
    //endregion

}
