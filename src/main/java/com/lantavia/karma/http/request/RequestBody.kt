/*
 * The JSON-RPC 2.0 call that carries events to the Karma input service, e.g. method
 * "addJsonEvent" with the common fields and the events as params.
 */
package com.lantavia.karma.http.request

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class RequestBody(
    @SerializedName("method")
    val method: String,
    @SerializedName("id")
    val id: Int = 1,
    @SerializedName("params")
    val params: Params,
    @SerializedName("jsonrpc")
    val jsonrpc: String = "2.0"
) {
    fun getJSON(): String = Gson().toJson(this)
}

/**
 * The device, app and session fields shared by every event of the call (CommonFields, null before
 * Karma init), and the events.
 */
class Params(
    @SerializedName("common")
    val common: Map<String, Any>? = CommonFields.INSTANCE,
    @SerializedName("events")
    val events: List<Map<String, Any>>
)
