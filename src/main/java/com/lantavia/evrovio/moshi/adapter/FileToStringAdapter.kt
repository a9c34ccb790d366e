/*
 * Stores a File in JSON as its path string and rebuilds a File from that string.
 */
package com.lantavia.evrovio.moshi.adapter

import java.io.File
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class FileToStringAdapter : JsonAdapter<File>() {
    @FromJson
    override fun fromJson(reader: JsonReader): File = File(reader.nextString())

    @ToJson
    override fun toJson(writer: JsonWriter, value: File?) {
        // A null file passes a null path to the writer.
        writer.value(value?.path)
    }
}
