/*
 * Gson adapter that stores byte arrays in JSON as a single hex string. write converts the bytes
 * with HexCodec.bytesToHex and read reverses this with hexToBytes. A JSON null becomes a Kotlin
 * null and the reverse, and read consumes the null token so the reader can move on to the next
 * value.
 */
package com.lantavia.loki_mobile_plugin.data.dto.datastore.adapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import app.autofill4.HexCodec

class ByteArrayHexAdapter : TypeAdapter<ByteArray>() {
    override fun write(out: JsonWriter, bytes: ByteArray?) {
        if (bytes == null) {
            out.nullValue()
        } else {
            out.value(HexCodec.bytesToHex(bytes))
        }
    }

    override fun read(reader: JsonReader): ByteArray? {
        return if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            null
        } else {
            HexCodec.hexToBytes(reader.nextString())
        }
    }
}
