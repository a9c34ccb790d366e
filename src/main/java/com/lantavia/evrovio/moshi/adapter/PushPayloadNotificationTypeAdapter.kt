/*
 * Maps PushPayloadNotificationType to and from a bare JSON string, reading through fromString and
 * writing the value's type property.
 */
package com.lantavia.evrovio.moshi.adapter

import com.lantavia.evrovio.model.push.PushPayloadNotificationType
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class PushPayloadNotificationTypeAdapter : JsonAdapter<PushPayloadNotificationType>() {

    @FromJson
    override fun fromJson(reader: JsonReader) =
        PushPayloadNotificationType.fromString(reader.nextString())

    /**
     * A null value, or a null type property, is written as a JSON null.
     */
    @ToJson
    override fun toJson(writer: JsonWriter, type: PushPayloadNotificationType?) {
        writer.value(type?.type)
    }
}
