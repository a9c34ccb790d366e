/*
 * Bridges org.json JSONObject values to the streaming reader and writer. Reading goes through a
 * generic map, and writing goes through the object's serialized text. Failures on either side are
 * absorbed: reading gives null, and writing logs the error and emits nothing.
 */
package com.lantavia.evrovio.moshi.adapter

import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import okio.Buffer
import org.json.JSONObject
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class JSONObjectAdapter : JsonAdapter<JSONObject>() {

    @FromJson
    override fun fromJson(reader: JsonReader): JSONObject? {
        val json: Any? = reader.readJsonValue()
        if (json == null) return null
        return try {
            // A value that is not an object, such as an array read as a list, fails the cast and
            // is returned as null by the catch.
            JSONObject((json as Map<*, *>?)!!)
        } catch (e: java.lang.Exception) {
            null
        }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: JSONObject?) {
        if (value == null) {
            writer.nullValue()
        } else {
            try {
                val json = value.toString()
                // Re-read the serialized object so it is written as a raw JSON value
                writer.jsonValue(JsonReader.of(Buffer().writeUtf8(json)).readJsonValue())
            } catch (e: Exception) {
                // The error is only logged, so the exception never reaches the caller.
                DebugLogger.e(PLUGIN_TAG, "JSONObjectAdapter toJson encountered error $e")
            }
        }
    }

}
