/*
 * Stores a File in JSON as its path string and rebuilds a File from that string.
 */
package com.lantavia.evrovio.moshi.adapter

import java.io.File
import qw.FromJson
import qw.JsonAdapter
import qw.JsonReader
import qw.JsonWriter
import qw.ToJson

class FileToStringAdapter : JsonAdapter<File>() {
    @FromJson
    override fun fromJson(reader: JsonReader): File = File(reader.nextString())

    @ToJson
    override fun toJson(writer: JsonWriter, value: File?) {
        // A null file passes a null path to the writer.
        writer.value(value?.path)
    }
}
