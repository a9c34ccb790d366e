/*
 * Converts PushPayloadEventType to and from a bare JSON string: reading hands the next string
 * token to fromString, and writing emits the value's type property, or a JSON null when the value
 * is null.
 */
package com.lantavia.evrovio.moshi.adapter

import com.lantavia.evrovio.model.push.PushPayloadEventType
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class PushPayloadEventTypeAdapter : JsonAdapter<PushPayloadEventType>() {

    @FromJson
    override fun fromJson(reader: JsonReader) = PushPayloadEventType.fromString(reader.nextString())

    @ToJson
    override fun toJson(writer: JsonWriter, type: PushPayloadEventType?) {
        writer.value(type?.type)
    }
}
