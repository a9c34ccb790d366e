/*
 * Reads JsonObject values by handing the raw JSON text to a new Gson instance, and writes them as the
 * raw JSON text that toString returns.
 */
package com.lantavia.evrovio.moshi.adapter

import com.google.gson.JsonObject
import com.google.gson.Gson
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class MoshiGsonObjectAdapter : JsonAdapter<JsonObject>() {

    @FromJson
    override fun fromJson(reader: JsonReader): JsonObject? {
        // The next value's full text is copied out of the reader so Gson can parse it on its own.
        val json = reader.nextSource().use { it.readUtf8() }
        return Gson().fromJson(json, JsonObject::class.java)
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: JsonObject?) {
        // A null value is written as JSON null; any other value's JSON text is written into the
        // output as is.
        if (value == null) writer.nullValue() else writer.valueSink().use { it.writeUtf8(value.toString()) }
    }

}
