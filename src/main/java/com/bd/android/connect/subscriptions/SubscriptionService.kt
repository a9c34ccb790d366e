/*
 * Keeps the account's subscriptions, one per full app id, as the cloud last reported them. A
 * check (requestCheck and its variants) asks connect/subscription "list" with the session's
 * connect source and looks for a subscription whose applications name the app: an ACTIVE one
 * gives status 2000 and is stored in the private "bd.subscriptions" preferences with the time of
 * the answer, none gives 2002 (no subscription), and a failed call gives its HTTP or JSON-RPC
 * error code. The status goes to the caller's callback on the main thread; observers hear every
 * status that differs from the stored one. Redeem codes and trials are sent as their own calls
 * and answer with the "status" of their result. Until the cloud says otherwise an app has no
 * subscription (2002). initialize must run before getInstance.
 */
package com.bd.android.connect.subscriptions

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.bd.android.shared.BDUtils
import com.bd.android.shared.NotInitializedException
import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.velroro.BdCloudCommResponse
import connect.login.ApiHeaders
import org.json.JSONArray
import org.json.JSONObject
import redeem.RedeemMode
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class SubscriptionService private constructor(context: Context, private val senderId: String) {

    fun interface ResultCallback {
        fun onResult(status: Int)
    }

    fun interface StatusObserver {
        fun onStatusChanged(status: Int, fullAppId: String?)
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("bd.subscriptions", Context.MODE_PRIVATE)
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val observers = CopyOnWriteArrayList<StatusObserver>()

    /**
     * The full app ids that have been checked at least once.
     */
    val appIds: Set<String>
        @JvmName("appIds") get() = getAppIds()

    fun getAppIds(): Set<String> = prefs.getStringSet("app_ids", emptySet())!!.toSet()

    /**
     * Analytics sensors are named by the app id whose subscription they report.
     */
    val sensorNames: Set<String>
        get() = appIds

    fun addStatusObserver(observer: StatusObserver) {
        observers.addIfAbsent(observer)
    }

    fun removeStatusObserver(observer: StatusObserver) {
        observers.remove(observer)
    }

    // checks

    fun requestCheck(bForce: Boolean, callback: ResultCallback?, fullAppId: String) {
        requestCheckWithDevice(bForce, null, callback, fullAppId, null)
    }

    fun requestCheckWithService(bForce: Boolean, serviceId: String, callback: ResultCallback?, fullAppId: String) {
        requestCheckWithDevice(bForce, serviceId, callback, fullAppId, null)
    }

    fun requestCheckWithDevice(bForce: Boolean, serviceId: String?, callback: ResultCallback?, fullAppId: String, deviceId: String?) {
        val params = JSONObject()
            .put("app_id", fullAppId)
            .put("force", bForce)
            .putOpt("service_id", serviceId)
            .putOpt("device_id", deviceId)
        send(SUBSCRIPTION_SERVICE, "list", params, fullAppId) { error, response ->
            val list = response?.resultListResponse
            val subscription = list?.let { findSubscription(it, fullAppId) }
            val status = when {
                list == null -> error
                subscription != null && subscription.optString("status") == "ACTIVE" -> ACTIVE
                else -> NO_SUBSCRIPTION
            }
            store(fullAppId, status, subscription?.takeIf { status == ACTIVE })
            callback?.let { mainHandler.post { it.onResult(status) } }
        }
    }

    /**
     * Checks every known app again, forced.
     */
    fun syncSubscriptionsNow() {
        appIds.forEach { requestCheck(true, null, it) }
    }

    /**
     * The account's context changed: what was stored belongs to the old one, so it is dropped
     * and every known app is checked again.
     */
    fun onContextSwitched() {
        val known = appIds
        prefs.edit().clear().apply()
        known.forEach { requestCheck(true, null, it) }
    }

    /**
     * Tells the cloud again where to push subscription changes for the known apps.
     */
    fun reRegisterPush() {
        val params = JSONObject()
            .put("sender_id", senderId)
            .put("app_ids", JSONArray(appIds))
        send(SUBSCRIPTION_SERVICE, "register_push", params, null) { _, _ -> }
    }

    fun redeemCode(code: String, callback: ResultCallback?, fullAppId: String, mode: RedeemMode) {
        val params = JSONObject()
            .put("code", code)
            .put("app_id", fullAppId)
            .put("mode", mode.name)
        send(SUBSCRIPTION_SERVICE, "redeem", params, fullAppId) { error, response ->
            val status = response?.resultResponse?.optInt("status", error) ?: error
            callback?.let { mainHandler.post { it.onResult(status) } }
        }
    }

    fun requestTrial(trialId: String, callback: ResultCallback?, fullAppId: String, dryRun: Boolean) {
        val params = JSONObject()
            .put("trial_id", trialId)
            .put("app_id", fullAppId)
            .put("dry_run", dryRun)
        send(SUBSCRIPTION_SERVICE, "trial", params, fullAppId) { error, response ->
            val status = response?.resultResponse?.optInt("status", error) ?: error
            callback?.let { mainHandler.post { it.onResult(status) } }
        }
    }

    /**
     * Runs the call on the service's thread and hands over the answer, or null with the error
     * code (-1 for no answer, else the HTTP or JSON-RPC error) when the call failed.
     */
    private fun send(service: String, method: String, params: JSONObject, fullAppId: String?, onAnswer: (Int, BdCloudCommResponse?) -> Unit) {
        executor.execute {
            val response = try {
                BdCloudComm().request(service, method, params, ApiHeaders.create(fullAppId))
            } catch (e: Exception) {
                BDUtils.logDebugError(TAG, "$method failed: ${e.message}")
                null
            }
            when {
                response == null -> onAnswer(-1, null)
                response.httpResponseCode != 200 -> onAnswer(response.httpResponseCode, null)
                response.errorResponse != null -> onAnswer(response.errorCodeFromJsonRPC, null)
                else -> onAnswer(0, response)
            }
        }
    }

    /**
     * The subscription whose "applications" list holds fullAppId.
     */
    private fun findSubscription(list: JSONArray, fullAppId: String): JSONObject? {
        for (i in 0 until list.length()) {
            val subscription = list.optJSONObject(i) ?: continue
            val apps = subscription.optJSONArray("applications") ?: continue
            for (j in 0 until apps.length()) {
                if (apps.optJSONObject(j)?.optString("app_id") == fullAppId) return subscription
            }
        }
        return null
    }

    private fun store(fullAppId: String, status: Int, subscription: JSONObject?) {
        val previous = prefs.getInt("status.$fullAppId", NO_SUBSCRIPTION)
        val edit = prefs.edit()
            .putStringSet("app_ids", appIds + fullAppId)
            .putInt("status.$fullAppId", status)
        when {
            subscription != null -> edit.putString("subscription.$fullAppId", subscription.toString())
                .putLong("cached.$fullAppId", System.currentTimeMillis())
            status == NO_SUBSCRIPTION -> edit.remove("subscription.$fullAppId").remove("cached.$fullAppId")
        }
        edit.apply()
        if (status != previous) {
            observers.forEach { it.onStatusChanged(status, fullAppId) }
        }
    }

    // stored answers

    fun getSubscriptionStatus(fullAppId: String): Int = prefs.getInt("status.$fullAppId", NO_SUBSCRIPTION)

    /**
     * When the subscription of fullAppId was last stored, or 0 when none is.
     */
    fun getCachedTimestamp(fullAppId: String): Long = prefs.getLong("cached.$fullAppId", 0L)

    private fun subscription(fullAppId: String): JSONObject? =
        prefs.getString("subscription.$fullAppId", null)?.let { JSONObject(it) }

    private fun string(fullAppId: String, key: String): String? =
        subscription(fullAppId)?.takeIf { it.has(key) && !it.isNull(key) }?.optString(key)

    private fun long(fullAppId: String, key: String): Long =
        subscription(fullAppId)?.optLong(key, Int.MIN_VALUE.toLong()) ?: Int.MIN_VALUE.toLong()

    private fun int(fullAppId: String, key: String): Int =
        subscription(fullAppId)?.optInt(key, Int.MIN_VALUE) ?: Int.MIN_VALUE

    fun getKey(fullAppId: String): String? = string(fullAppId, "key")
    fun getServiceId(fullAppId: String): String? = string(fullAppId, "service_id")
    fun getServiceName(fullAppId: String): String? = string(fullAppId, "service_name")
    fun getStartTime(fullAppId: String): Long = long(fullAppId, "start_time")
    fun getEndTime(fullAppId: String): Long = long(fullAppId, "end_time")
    fun getRenewTime(fullAppId: String): Long = long(fullAppId, "renew_time")
    fun getSlots(fullAppId: String): Int = int(fullAppId, "slots")
    fun getOwner(fullAppId: String): String? = string(fullAppId, "owner")
    fun getLicenseType(fullAppId: String): String? = string(fullAppId, "license_type")
    fun getProductId(fullAppId: String): String? = string(fullAppId, "product_id")
    fun getState(fullAppId: String): String? = string(fullAppId, "status")
    fun getPrice(fullAppId: String): Double? = subscription(fullAppId)?.takeIf { it.has("price") }?.optDouble("price")
    fun getCurrency(fullAppId: String): String? = string(fullAppId, "currency")
    fun getPeriod(fullAppId: String): String? = string(fullAppId, "period")
    fun getQuantity(fullAppId: String): Int = int(fullAppId, "quantity")
    fun getDescription(fullAppId: String): String? = string(fullAppId, "description")

    /**
     * The level the app is granted, from the subscription's app_params.
     */
    fun getAppParams(fullAppId: String): String? =
        subscription(fullAppId)?.optJSONObject("app_params")?.takeIf { it.has("level") }?.optString("level")

    fun getBillingCycle(fullAppId: String): Int = int(fullAppId, "billing_cycle")
    fun getBillingDate(fullAppId: String): Long = long(fullAppId, "billing_date")
    fun getBillingPeriod(fullAppId: String): String? = string(fullAppId, "billing_period")
    fun getAutoRenew(fullAppId: String): Boolean? =
        subscription(fullAppId)?.takeIf { it.has("auto_renew") }?.optBoolean("auto_renew")
    fun getAutoRenewChangeTs(fullAppId: String): Long = long(fullAppId, "auto_renew_change_ts")
    fun getPlatformName(fullAppId: String): String? = string(fullAppId, "platform_name")

    fun getFeatures(fullAppId: String): List<String>? =
        subscription(fullAppId)?.optJSONArray("features")?.let { arr -> List(arr.length()) { arr.optString(it) } }

    fun getSubscriptionPlanId(fullAppId: String): String? = string(fullAppId, "plan_id")
    fun getSubscriptionLevelId(fullAppId: String): String? = string(fullAppId, "level_id")
    fun hasSubscriptionLevel(fullAppId: String): Boolean = getSubscriptionLevelId(fullAppId) != null
    fun getSubscriptionSource(fullAppId: String): String? = string(fullAppId, "source")
    fun getSubscriptionTerm(fullAppId: String): String? = string(fullAppId, "term")
    fun getBundleId(fullAppId: String): String? = string(fullAppId, "bundle_id")
    fun getCommercialId(fullAppId: String): String? = string(fullAppId, "commercial_id")

    companion object {
        private const val TAG = "SubscriptionService"
        private const val SUBSCRIPTION_SERVICE = "connect/subscription"
        const val ACTIVE = 2000
        const val NO_SUBSCRIPTION = 2002

        @Volatile
        private var instance: SubscriptionService? = null

        @JvmStatic
        @Synchronized
        fun initialize(context: Context, senderId: String) {
            if (instance == null) {
                instance = SubscriptionService(context, senderId)
            }
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun isAvailable(): Boolean = isInitialized()

        @JvmStatic
        fun isEnabled(): Boolean = isInitialized()

        @JvmStatic
        fun getInstance(): SubscriptionService =
            instance ?: throw NotInitializedException("SubscriptionService was not initialized")

        /**
         * True when any known app's last answer was an active subscription.
         */
        @JvmStatic
        fun isSubscribed(): Boolean =
            instance?.let { s -> s.appIds.any { s.getSubscriptionStatus(it) == ACTIVE } } ?: false
    }
}
