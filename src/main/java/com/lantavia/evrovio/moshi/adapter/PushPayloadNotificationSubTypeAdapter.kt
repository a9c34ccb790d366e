/*
 * Maps PushPayloadNotificationSubType to and from a bare JSON string, reading through fromString
 * and writing the value's type property.
 */
package com.lantavia.evrovio.moshi.adapter

import com.lantavia.evrovio.model.push.PushPayloadNotificationSubType
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class PushPayloadNotificationSubTypeAdapter : JsonAdapter<PushPayloadNotificationSubType>() {

    /**
     * Moshi's nextString also accepts a number token as text but throws on a JSON null, so a null
     * field fails here.
     */
    @FromJson
    override fun fromJson(reader: JsonReader) =
        PushPayloadNotificationSubType.fromString(reader.nextString())

    @ToJson
    override fun toJson(writer: JsonWriter, type: PushPayloadNotificationSubType?) {
        writer.value(type?.type)
    }
}
