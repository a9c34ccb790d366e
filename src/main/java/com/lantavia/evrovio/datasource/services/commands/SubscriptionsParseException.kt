/*
 * Signals a response object with no result key. Its message lists the keys that were present, e.g.
 * "error, code", and names where the response came from.
 */
package com.lantavia.evrovio.datasource.services.commands

import org.json.JSONObject

class SubscriptionsParseException(rawResponseOrigin: String, jsonObject: JSONObject) : Exception(
    "JSONObject does not contain property: result, it contains: ${extractFieldNames(jsonObject)}, " +
            "RawResponseOrigin: $rawResponseOrigin",
) {
    companion object {
        fun extractFieldNames(jsonObject: JSONObject): String =
            jsonObject.keys().asSequence().toList().joinToString(", ")
    }
}
