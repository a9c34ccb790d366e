/*
 * Turns a raw subscriptions response into Subscription objects by taking the JSON array under the
 * result key and decoding it with Moshi. The nullable parser separates failure (null) from a valid
 * answer. The non-null variant turns failure into an empty list. The companion constants label
 * where a response came from in error reports.
 */
package com.lantavia.evrovio.datasource.services.commands

import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.moshi.adapter.UnknownEnumMoshiJsonAdapter
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionStatus
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.FirebaseLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionParser(
    private val moshi: Moshi
) {

    /**
     * Builds a new Moshi on each call with a SubscriptionStatus adapter that has NOT_ACTIVE as its
     * fallback value; the injected instance itself is left unchanged.
     */
    private fun generateMoshiWithEnumFallback() = moshi.newBuilder().add(
        SubscriptionStatus::class.java,
        UnknownEnumMoshiJsonAdapter.create(SubscriptionStatus::class.java, SubscriptionStatus.NOT_ACTIVE)
    ).build()

    fun parseNullableRawListSubscriptionsResponse(rawResponse: String?, rawResponseOrigin: String): List<Subscription>? {
        // Null or empty input returns null before any JSON work.
        val jsonString = rawResponse
            ?.takeIf { it.isNotEmpty() }
            ?: return null

        return try {

            // parsing
            val jsonObject = JSONObject(jsonString)
            // A missing result key is tracked as a non-fatal that lists the keys present.
            // Malformed JSON or a decoding failure falls to the catch below and is only logged.
            val jsonArray: JSONArray = jsonObject.optJSONArray("result") ?: run {
                val ex = SubscriptionsParseException(rawResponseOrigin, jsonObject)
                DebugLogger.e(PLUGIN_TAG, "Failure parseRawListSubscriptionsResponse: $ex")
                FirebaseLogger.trackNonFatal(ex)
                return null
            }

            val moshiWithEnum = generateMoshiWithEnumFallback()
            val type = Types.newParameterizedType(List::class.java, Subscription::class.java)
            moshiWithEnum.adapter<List<Subscription>>(type).fromJson(jsonArray.toString()) ?: listOf()
        } catch (ex: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Failure parseRawListSubscriptionsResponse", ex)
            null
        }
    }

    fun parseRawListSubscriptionsResponse(rawResponse: String?, rawResponseOrigin: String): List<Subscription> {
        return parseNullableRawListSubscriptionsResponse(rawResponse, rawResponseOrigin)
            ?: listOf()
    }

    companion object {
        const val CACHED_SUBS = "cached subscriptions"
        const val REMOTE_SUBS = "remote subscriptions"
    }
}
