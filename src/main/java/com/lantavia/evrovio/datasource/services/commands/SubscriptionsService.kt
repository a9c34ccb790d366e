/*
 * Fetches the subscriptions list from a remote service, keeps the raw response string in encrypted
 * preferences, and hands parsed results to callbacks. listSubscriptions sends the request on the
 * IO dispatcher and caches a successful body. On any failure it falls back to the cached string
 * while still reporting an error. fetchAndParseSubscriptions wraps that callback in a suspend
 * call, so the plain and retrying entry points can await one request and parse it. Every path
 * shares one preferences key, which clearCachedSubscriptions resets.
 */
package com.lantavia.evrovio.datasource.services.commands

import app.settings.AppSettings
import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.milliseconds

class SubscriptionsService(
    private val service: ConnectApiService,
    private val encryptedSharedPreferencesHelper: EncryptedSharedPreferencesHelper,
    private val appCoroutineScope: AppCoroutineScope,
    private val subscriptionParser: SubscriptionParser
) {
    /**
     * When fromCache is true, parsing runs on the caller's thread and onResult fires before this
     * returns. Otherwise onResult fires later on an IO worker, with a null parse replaced by an
     * empty list.
     */
    fun listParsedSubscriptions(
        fromCache: Boolean = false, onResult: (List<Subscription>) -> Unit
    ) {
        if (fromCache) {
            val rawCached = retrieveCachedListSubscriptions()
            val result = subscriptionParser.parseRawListSubscriptionsResponse(
                rawCached, "cached subscriptions"
            )
            onResult(result)
        } else {
            appCoroutineScope.launch(Dispatchers.IO) {
                val result = fetchAndParseSubscriptions() ?: emptyList()
                onResult(result)
            }
        }
    }

    /**
     * Makes at most two attempts. Only a null from the first fetch triggers the retry after
     * retryDelayMs (5000 ms by default), so an empty parsed list is returned at once. A null after
     * the second attempt becomes an empty list.
     */
    fun listParsedSubscriptionsWithRetry(
        retryDelayMs: Long = RETRY_DELAY_MS, onResult: (List<Subscription>) -> Unit
    ) {
        appCoroutineScope.launch(Dispatchers.IO) {
            var result = fetchAndParseSubscriptions()

            if (result == null) {
                DebugLogger.i(
                    "$PLUGIN_TAG listParsedSubscriptionsWithRetry",
                    "first attempt failed, retrying in ${retryDelayMs}ms"
                )
                delay(retryDelayMs.milliseconds)
                result = fetchAndParseSubscriptions()
            }

            onResult(result ?: emptyList())
        }
    }

    /**
     * The list is assigned inside the callback before resume, so it is read only once the callback
     * has run. result.first may be the cached fallback string even when the request failed, so a
     * failed request can still yield parsed cached data. The error in result.second is not used.
     */
    private suspend fun fetchAndParseSubscriptions(): List<Subscription>? {
        var subscriptionsList: List<Subscription>? = null
        suspendCancellableCoroutine<Unit> { continuation ->
            listSubscriptions { result ->
                subscriptionsList =
                    subscriptionParser.parseNullableRawListSubscriptionsResponse(
                        result.first,
                        "remote subscriptions"
                    )
                DebugLogger.i("$PLUGIN_TAG fetchAndParseSubscriptions", "response list $subscriptionsList")
                continuation.resume(Unit)
            }
        }
        return subscriptionsList
    }

    fun clearCachedSubscriptions() {
        encryptedSharedPreferencesHelper.resetValueForKey("list_subscriptions_feature_settings")
    }

    /**
     * The pair's first value is the fresh body, or the cached body on failure. The second is null
     * only on success.
     */
    fun listSubscriptions(onResult: (Pair<String?, Exception?>) -> Unit) {
        appCoroutineScope.launch(Dispatchers.IO) {
            try {
                val params = JSONObject()
                service.request(
                    AppSettings.serverUrl,
                    "connect/subscription",
                    "list",
                    params
                ) { response ->
                    DebugLogger.i(
                        "$PLUGIN_TAG listSubscriptions cloud request",
                        "response code: ${response?.httpResponseCode}, plainTextResponse: ${response?.plainTextResponse}"
                    )
                    var cachedList: String? = null
                    var error: String? = null
                    if (response != null) {
                        val httpResponseCode = response.httpResponseCode
                        // Only status 200 counts as success. A 200 with a null body reports the
                        // JSON-RPC error code and is not cached.
                        if (httpResponseCode == 200) {
                            if (response.plainTextResponse != null) {
                                cacheSubscriptionsResponse(response.plainTextResponse)
                                cachedList = response.plainTextResponse
                            } else {
                                error = "Error code ${response.errorCodeFromJsonRPC}"
                            }
                        } else {
                            error = "HTTP error code $httpResponseCode"
                        }
                    } else {
                        error = "Error code -152"
                    }

                    // On failure, fall back to the last cached response while keeping the error
                    if (cachedList == null && error != null) {
                        cachedList = retrieveCachedListSubscriptions()
                        // A null or blank cache replaces the original error text. For example, a
                        // 500 with a stored cache gives (cache, "HTTP error code 500"), while with
                        // no cache it gives (null or blank, "Error no cache available").
                        if (cachedList.isNullOrBlank()) {
                            error = "Error no cache available"
                        }
                    }
                    onResult(Pair(cachedList, error?.let { Exception(it) }))
                }
            } catch (ex: Exception) {
                // Exceptions thrown while building or sending the request take the same cache
                // fallback, but an exception is always reported.
                DebugLogger.e(PLUGIN_TAG, "getDefaultAppSettings error", ex)
                val cachedList: String?
                var error = "Error: ${ex.message}"
                cachedList = retrieveCachedListSubscriptions()
                if (cachedList.isNullOrBlank()) {
                    error = "Error no cache available"
                }
                onResult(Pair(cachedList, Exception(error)))
            }
        }
    }

    /**
     * Write failures are logged and swallowed, so the fresh response still reaches the callback.
     */
    private fun cacheSubscriptionsResponse(apiResponse: String) {
        try {
            encryptedSharedPreferencesHelper.saveStringValueForKey(
                "list_subscriptions_feature_settings", apiResponse
            )
        } catch (ex: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Failure cacheSubscriptionsResponse", ex)
        }
    }

    /**
     * A read failure is logged and returns null, which callers treat the same as an empty cache.
     */
    private fun retrieveCachedListSubscriptions(): String? {
        try {
            return encryptedSharedPreferencesHelper.getStringValueForKey(
                "list_subscriptions_feature_settings"
            )
        } catch (ex: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Failure cacheSubscriptionsResponse", ex)
        }
        return null
    }

    companion object {
        const val RETRY_DELAY_MS = 5000L  // 5 seconds
    }
}
