/*
 * Moves kotlinx JsonArray values through the streaming reader and writer. Reading copies the
 * array's raw text out of the reader and parses it with the configured Json instance. Writing
 * walks the element tree recursively, emitting each node through the writer. Anything other than
 * an array or null is never turned into a JsonArray.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray

class KotlinxSerializationJsonArrayAdapter : JsonAdapter<JsonArray>() {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Recursive writer for one element. It covers null, primitive, object and array, so nested
     * structures of any depth come out in the same shape.
     */
    private fun writeJsonElement(writer: JsonWriter, element: JsonElement) {
        when (element) {
            JsonNull -> writer.nullValue()
            is JsonPrimitive -> {
                // Quoted primitives stay strings; unquoted ones are classified by their literal
                // text.
                if (element.isString) {
                    writer.value(element.content)
                } else {
                    val content = element.content
                    when {
                        content == "true" -> writer.value(true)
                        content == "false" -> writer.value(false)
                        // Numbers are split on the decimal point, so "3.5" is written as a double
                        // and "42" as a long, which keeps whole numbers at full 64-bit precision.
                        content.toDoubleOrNull() != null -> {
                            if (content.contains('.')) {
                                writer.value(content.toDouble())
                            } else {
                                writer.value(content.toLongOrNull() ?: content.toBigDecimal())
                            }
                        }
                        else -> writer.value(content)
                    }
                }
            }
            is JsonObject -> {
                writer.beginObject()
                for ((key, value) in element) {
                    writer.name(key)
                    writeJsonElement(writer, value)
                }
                writer.endObject()
            }
            is JsonArray -> {
                writer.beginArray()
                for (item in element) {
                    writeJsonElement(writer, item)
                }
                writer.endArray()
            }
        }
    }

    @FromJson
    override fun fromJson(reader: JsonReader): JsonArray? {
        return when (reader.peek()) {
            JsonReader.Token.NULL -> {
                // The null token must be consumed so the reader moves past it.
                reader.nextNull<Any?>()
                null
            }

            JsonReader.Token.BEGIN_ARRAY -> {
                // The reader hands over the whole array's text as one string, which is then
                // parsed.
                val jsonString = reader.nextSource().use { source -> source.readUtf8() }
                try {
                    json.parseToJsonElement(jsonString).jsonArray
                } catch (e: Exception) {
                    // Text that fails to parse gives an empty array instead of an exception.
                    JsonArray(emptyList())
                }
            }

            else -> {
                // Other tokens, such as an object or a number, are skipped to keep the stream
                // aligned, and null is returned.
                reader.skipValue()
                null
            }
        }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: JsonArray?) {
        if (value == null) {
            writer.nullValue()
        } else {
            // Only the top-level array is opened here, and each element is passed to
            // writeJsonElement.
            writer.beginArray()
            for (element in value) {
                writeJsonElement(writer, element)
            }
            writer.endArray()
        }
    }
}
