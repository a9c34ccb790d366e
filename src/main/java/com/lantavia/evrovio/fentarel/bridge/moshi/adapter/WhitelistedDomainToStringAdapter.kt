/*
 * Converts a whitelisted domain to and from the flat JSON object the Dart side exchanges, with the
 * keys domain and timeout (the property names of WhitelistedDomain). Unknown keys are skipped; an
 * absent timeout reads as 0.
 */
package com.lantavia.evrovio.fentarel.bridge.moshi.adapter

import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class WhitelistedDomainToStringAdapter : JsonAdapter<WhitelistedDomain>(), OptionalMoshiAdapter {
    @FromJson
    override fun fromJson(reader: JsonReader): WhitelistedDomain? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }
        var domain: String? = null
        var timeout = 0L
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                WhitelistedDomain::domain.name -> domain = reader.nextString()
                WhitelistedDomain::timeout.name -> timeout = reader.nextLong()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return WhitelistedDomain(domain ?: throw JsonDataException("missing domain"), timeout)
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: WhitelistedDomain?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name(WhitelistedDomain::domain.name).value(value.domain)
        writer.name(WhitelistedDomain::timeout.name).value(value.timeout)
        writer.endObject()
    }
}
