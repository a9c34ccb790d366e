/*
 * Answers subscription queries for the logged-in account. It asks SubscriptionService to check a
 * subscription and turns the integer status into an EvroVioResponse. Every entry point first
 * requires ConnectSessionState to report a login. checkSubscription picks which service request to
 * make from the optional service and device ids, and on success reads the cached fields back
 * through getSubscription into a SubscriptionInfo. A registered status observer handles status
 * changes sent by the service, refreshes feature state and dispatches a subscription-changed
 * event.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import com.bd.android.connect.subscriptions.SubscriptionService
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.ServerError
import connect.login.ConnectSessionState
import events.EventDispatcher
import logging.Logger

object SubscriptionApi : CloudSubscriptionInterface {

    /**
     * Runs a non-forced check with the provider's app id; without a login or an app id the
     * callback gets an error at once.
     */
    override fun getSubscriptionInfo(subscriptionResponse: (response: EvroVioResponse<*, *>) -> Unit) {
        if (!ConnectSessionState.isLoggedIn()) {
            subscriptionResponse.invoke(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
            return
        }
        EvroVioProvider.appId?.let {
            this.checkSubscription(it, subscriptionResponse)
        } ?: run {
            subscriptionResponse.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))
        }
    }

    /**
     * Success only means syncSubscriptionsNow was called while logged in; it carries Unit, not a
     * sync result.
     */
    fun syncSubscriptions(): EvroVioResponse<Any, EvroVioError> {
        if (ConnectSessionState.isLoggedIn()) {
            SubscriptionService.getInstance().syncSubscriptionsNow()
            return EvroVioResponse.Success(Unit)
        }

        return EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn)
    }

    /**
     * Runs a non-forced check with no service or device id, which ends in the plain requestCheck.
     */
    fun checkSubscription(fullAppId: String, subscriptionResponse: (response: EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit) {
        checkSubscription(false, fullAppId, subscriptionResponse)
    }

    /**
     * subscriptionResponse may be null; the check still runs but no result is reported. bForce is
     * passed to the service unchanged.
     */
    fun checkSubscription(
        bForce: Boolean,
        fullAppId: String,
        subscriptionResponse: ((response: EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit)?,
        serviceId: String? = null,
        deviceId: String? = null
    ) {
        if (!ConnectSessionState.isLoggedIn()) {
            subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
            return
        }

        // Status codes: 2000 active, 2002 no subscription, 2003 no slots, 2005 duplicated check
        val callback = SubscriptionService.ResultCallback { status ->
            when (status) {
                // Active: the answer is read from the cache, so it can still be NoSubscription if
                // no key is stored.
                2000 -> {
                    getCachedSubscription(fullAppId, subscriptionResponse)
                }
                2002 -> {
                    subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
                }
                2003 -> {
                    subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoAvailableSlots)))
                }
                2005 -> {
                    subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.DuplicatedSubscriptionCheck)))
                }
                else -> {
                    // check for cached subscription
                    if (SubscriptionService.getInstance().getCachedTimestamp(fullAppId) > 0) {
                        // An unlisted status still yields Success from the cache when a cached
                        // timestamp greater than zero exists.
                        getCachedSubscription(fullAppId, subscriptionResponse)
                    } else {
                        // Without a cached entry, the raw status is mapped to a server error.
                        val error = EvroVioError.getServerError(status)
                        subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(error)))
                    }
                }
            }
        }

        when {
            // Both ids use the device check together with the service id. A device id alone sends
            // null as the service id. A service id alone uses the service check.
            serviceId != null && deviceId != null -> {
                SubscriptionService.getInstance().requestCheckWithDevice(bForce, serviceId, callback, fullAppId, deviceId)
            }
            serviceId != null -> {
                SubscriptionService.getInstance().requestCheckWithService(bForce, serviceId, callback, fullAppId)
            }
            deviceId != null -> {
                SubscriptionService.getInstance().requestCheckWithDevice(bForce, null, callback, fullAppId, deviceId)
            }
            else -> {
                // With neither id, the plain check for fullAppId is made.
                SubscriptionService.getInstance().requestCheck(bForce, callback, fullAppId)
            }
        }
    }

    /**
     * The cached SubscriptionInfo is reported first, and only then is the push receiver registered
     * for this app. A missing entry yields NoSubscription and no registration.
     */
    fun getCachedSubscription(fullAppId: String, subscriptionResponse: ((response: EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit)?) {
        val subscription = getSubscription(fullAppId)
        if (subscription != null) {
            subscriptionResponse?.invoke(EvroVioResponse.Success(subscription))
            ModulesManager.sendRegisterPushReceiver(fullAppId)
        } else {
            subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
        }
    }

    /**
     * Returns null when the provider has no app id.
     */
    fun getSubscription(): SubscriptionInfo? {
        return EvroVioProvider.appId?.let {
            getSubscription(it)
        }
    }

    fun getSubscription(fullAppId: String): SubscriptionInfo? {
        val service = SubscriptionService.getInstance()
        // A subscription exists only if getInstance is non-null and a key is stored for the app;
        // otherwise the result is null. Every other field is then read one by one from the same
        // service, and a null billing period or platform name becomes an empty string.
        return if (service?.getKey(fullAppId) != null) {
            SubscriptionInfo(
                serviceId = service.getServiceId(fullAppId),
                key = service.getKey(fullAppId),
                fullAppId = fullAppId,
                serviceName = service.getServiceName(fullAppId),
                startDateEpoch = service.getStartTime(fullAppId),
                endDateEpoch = service.getEndTime(fullAppId),
                renewDateEpoch = service.getRenewTime(fullAppId),
                slots = service.getSlots(fullAppId),
                owner = service.getOwner(fullAppId),
                licenseType = service.getLicenseType(fullAppId),
                productId = service.getProductId(fullAppId),
                subscriptionState = service.getState(fullAppId),
                price = service.getPrice(fullAppId),
                currency = service.getCurrency(fullAppId),
                period = service.getPeriod(fullAppId),
                quantity = service.getQuantity(fullAppId),
                description = service.getDescription(fullAppId),
                appParams = AppParams(service.getAppParams(fullAppId)),
                metadata = Metadata(
                    billingCycle = service.getBillingCycle(fullAppId),
                    billingDate = service.getBillingDate(fullAppId),
                    billingPeriod = service.getBillingPeriod(fullAppId) ?: "",
                    autoRenew = service.getAutoRenew(fullAppId),
                    autoRenewChangeTs = service.getAutoRenewChangeTs(fullAppId),
                    platformName = service.getPlatformName(fullAppId) ?: ""
                ),
                features = service.getFeatures(fullAppId),
                cachedTimestamp = service.getCachedTimestamp(fullAppId)
            )
        } else {
            null
        }
    }

    /**
     * A null feature list from the service becomes an empty list.
     */
    fun getSubscriptionFeatures(fullAppId: String): List<String> {
        return SubscriptionService.getInstance().getFeatures(fullAppId) ?: emptyList()
    }

    /**
     * Kept as one instance, so that registering and unregistering pass the same object.
     */
    private val mSubscriptionStatusObserver = SubscriptionService.StatusObserver { status, fullAppId ->
        onSubscriptionStatusChanged(status, fullAppId)
    }

    /**
     * Maps each status to both a response and a SubscriptionStatus. For example, 2003 gives a
     * NoAvailableSlots error and NO_SLOTS. Features are then refreshed for every status before the
     * event goes out.
     */
    private fun onSubscriptionStatusChanged(status: Int, fullAppId: String?) {
        Logger.info("Subscription Status Changed for appID: $fullAppId with status: $status")
        var response: EvroVioResponse<SubscriptionInfo, EvroVioError>
        val subscriptionStatus: SubscriptionStatus

        when (status) {
            2000 -> {
                // fullAppId must be non-null here and at dispatch, since !! throws otherwise. If
                // no key is cached, the status stays ACTIVE while the response carries
                // NoSubscription.
                response = getSubscription(fullAppId!!)?.let {
                    EvroVioResponse.Success(it)
                } ?: run {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription))
                }
                subscriptionStatus = SubscriptionStatus.ACTIVE
            }
            2002 -> {
                val error = ServerError.NoSubscription
                response = EvroVioResponse.Error(EvroVioResponseError.Server(error))
                subscriptionStatus = SubscriptionStatus.NOT_ACTIVE
            }
            2003 -> {
                val error = ServerError.NoAvailableSlots
                response = EvroVioResponse.Error(EvroVioResponseError.Server(error))
                subscriptionStatus = SubscriptionStatus.NO_SLOTS
            }
            2005 -> {
                val error = ServerError.DuplicatedSubscriptionCheck
                response = EvroVioResponse.Error(EvroVioResponseError.Server(error))
                subscriptionStatus = SubscriptionStatus.DUPLICATED_CHECK
            }
            else -> {
                // Unlike checkSubscription, unlisted statuses are not answered from the cache
                // here; they always give a mapped server error and NOT_ACTIVE.
                val error = EvroVioError.getServerError(status)
                response = EvroVioResponse.Error(EvroVioResponseError.Server(error))
                subscriptionStatus = SubscriptionStatus.NOT_ACTIVE
            }
        }

        FeaturesManager.updateFeaturesState()

        EventDispatcher.dispatchEvent(
            ACCOUNT.EVT_SUBSCRIPTION_CHANGED(fullAppId!!, response, subscriptionStatus)
        )
    }

    /**
     * Until unregisterSubscriptionStatusObserver is called, every status change from the service
     * reaches onSubscriptionStatusChanged.
     */
    fun registerSubscriptionStatusObserver() {
        Logger.info("Registering subscription status observer")
        SubscriptionService.getInstance().addStatusObserver(mSubscriptionStatusObserver)
    }

    fun unregisterSubscriptionStatusObserver() {
        SubscriptionService.getInstance().removeStatusObserver(mSubscriptionStatusObserver)
    }
}
