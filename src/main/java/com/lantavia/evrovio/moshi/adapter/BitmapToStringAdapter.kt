/*
 * Converts a Bitmap to and from a JSON string by handing both directions to
 * BitmapToStringConverter.
 */
package com.lantavia.evrovio.moshi.adapter

import android.graphics.Bitmap
import com.lantavia.evrovio.util.BitmapToStringConverter
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class BitmapToStringAdapter : JsonAdapter<Bitmap>() {
    @FromJson
    override fun fromJson(reader: JsonReader): Bitmap? = run {
        // The next token is read as a string, and whatever decode returns, including null, becomes
        // the result.
        BitmapToStringConverter.decode(reader.nextString())
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: Bitmap?) {
        // A null bitmap skips encoding and passes null to the writer.
        writer.value(value?.let { BitmapToStringConverter.encode(it) })
    }
}
