/*
 * Converts a Bitmap to and from a JSON string by handing both directions to
 * BitmapToStringConverter.
 */
package com.lantavia.evrovio.moshi.adapter

import android.graphics.Bitmap
import com.lantavia.evrovio.util.BitmapToStringConverter
import qw.FromJson
import qw.JsonAdapter
import qw.JsonReader
import qw.JsonWriter
import qw.ToJson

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
