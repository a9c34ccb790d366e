/*
 * A named tunnel event with a parameter map, value equality and a JSON round trip. toString writes
 * {"event_name":…, "params":{…}}, and fromJson parses that same shape back. Lists are written as
 * JSON arrays and read back as lists of strings.
 */
package traffic.events

import logging.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Event reported by the tunnel, made of a name and its parameters.
 * @param eventName Name of the event that was triggered.
 * @property params To be sent as a part of the event.
 */
class WpTunnelEvent(
    val eventName: String,
    val params: Map<String, Any?>,
) {
    /**
     * Checks if the current and other are equal or not.
     * @param other [Any] object to compare with the current one.
     * @return Returns true if they are equal, false otherwise.
     */
    override fun equals(other: Any?): Boolean {
        // If the object is compared with itself then return true
        if (this === other) return true
        if (other !is WpTunnelEvent) return false
        if (eventName != other.eventName) return false
        // Map equality ignores insertion order, so events with the same entries in a different
        // order are equal.
        if (params != other.params) return false
        return true
    }

    override fun hashCode(): Int {
        var result = eventName.hashCode()
        // Combines the same two fields as equals, which keeps hashCode consistent with equality.
        result = 31 * result + params.hashCode()
        return result
    }

    override fun toString(): String {
        // Convert lists to JSONArrays so they serialize as JSON arrays.
        val jsonParams =
            JSONObject().apply {
                // Only List values are converted to JSONArray. Every other value, including nested
                // maps, is put into the object as it stands.
                params.entries.forEach { (key, value) ->
                    val nullSafeValue =
                        when (value) {
                            is List<*> -> JSONArray(value)
                            else -> value
                        }
                    this.put(key, nullSafeValue)
                }
            }

        return JSONObject().apply {
            put("event_name", eventName)
            put("params", jsonParams)
        }.toString()
    }

    companion object {
        /**
         * Decode [WpTunnelEvent] from standardized string representation.
         * @param input JSON string representing a [WpTunnelEvent].
         * @return If successful returns the decoded value on success, null on failure.
         */
        fun fromJson(input: String): WpTunnelEvent? =
            try {
                val json = JSONObject(input)
                val eventName = json.getString("event_name")
                // A missing event_name or params, or malformed input, throws JSONException. This
                // is caught below and turned into a null result.
                val jsonParams = json.getJSONObject("params")
                val params = mutableMapOf<String, Any>()
                // Array elements are read with getString, so [1,2] comes back as ["1","2"]. A list
                // of numbers therefore does not round-trip to an equal event.
                jsonParams.keys().forEach { key ->
                    params[key] =
                        when (val any = jsonParams.get(key)) {
                            is JSONArray -> (0 until any.length()).map { index -> any.getString(index) }
                            else -> any
                        }
                }
                WpTunnelEvent(eventName, params)
            } catch (e: JSONException) {
                // Logs the whole input string along with the exception message.
                Logger.error("WpTunnelEvent", "Exception decoding WpTunnelEvent from string: $input.\nException=${e.message}")
                null
            }
    }
}
