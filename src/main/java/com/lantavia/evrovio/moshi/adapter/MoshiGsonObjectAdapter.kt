/*
 * Reads m_2 values by handing the raw JSON text to a new Gson instance, and writes them as the
 * string that toString returns.
 */
package com.lantavia.evrovio.moshi.adapter

import bv.m_2
import com.google.gson.Gson
import qw.FromJson
import qw.JsonAdapter
import qw.JsonReader
import qw.JsonWriter
import qw.ToJson

class MoshiGsonObjectAdapter : JsonAdapter<m_2>() {

    @FromJson
    override fun fromJson(reader: JsonReader): m_2? {
        // The next value's full text is copied out of the reader so Gson can parse it on its own.
        val json = reader.nextSource().use { it.c2() }
        return Gson().fromJson(json, m_2::class.java)
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: m_2?) {
        // A null value is written as the string "null", because Kotlin's toString on null returns
        // that text.
        writer.value(value.toString())
    }

}
