/*
 * Maps a Date to and from its millisecond count, stored as a JSON number.
 */
package com.lantavia.evrovio.moshi.adapter

import java.util.Date
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class DateToLongAdapter : JsonAdapter<Date>() {

    @FromJson
    override fun fromJson(reader: JsonReader): Date {
        // The next token must be a number and is taken as milliseconds since the epoch.
        return Date(reader.nextLong())
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: Date?) {
        // A null date gives a null time, which is passed straight to the writer.
        value?.time.let {
            writer.value(it)
        }
    }

}
