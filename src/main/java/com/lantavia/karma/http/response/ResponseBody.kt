/*
 * Gson models for a server reply, which carries an id and either an error or a result.
 */
package com.lantavia.karma.http.response

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * An error may carry a message and a Data payload. The payload holds the count of accepted events
 * and, for each rejected event, its error and the event map.
 */
internal class ResponseBody {

    @Expose
    @SerializedName("id")
    var id: Int = 0

    @Expose
    @SerializedName("error")
    var error: ErrorResponse? = null

    @SerializedName("result")
    var result: Result? = null

    /**
     * A new Gson is created on each read, and no custom adapters are registered on it.
     */
    val JSON: String
        get() = Gson().toJson(this)

    internal class ErrorResponse {

        @SerializedName("message")
        var message: String? = null

        // The ErrorDataAdapter shown here can fill this from either a string or an object.
        @SerializedName("data")
        var data: Data? = null

        class Data {
            @SerializedName("message")
            var message: String? = null

            @SerializedName("events_ok")
            var events_ok: EventsOk? = null

            @SerializedName("events_error")
            var events_error: List<EventsError>? = null

            class EventsError {
                @SerializedName("error")
                var error: String? = null

                @SerializedName("event")
                var event: Map<String, Any>? = null
            }

            class EventsOk {
                @SerializedName("total")
                var total: Int = 0
            }
        }
    }

    internal class Result {
        @SerializedName("total")
        var total: Int = 0

        @SerializedName("ids")
        var ids: List<String> = listOf()
    }
}
