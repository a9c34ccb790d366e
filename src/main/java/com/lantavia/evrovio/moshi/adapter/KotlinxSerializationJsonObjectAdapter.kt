/*
 * Moves kotlinx JsonObject values through the streaming reader and writer. On read, the object's
 * raw text is pulled from the reader in one piece and parsed by the configured Json instance. On
 * write, the tree is walked key by key and value by value, recursing into nested objects and
 * arrays. Input that is neither an object nor null never becomes a JsonObject.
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
import kotlinx.serialization.json.jsonObject

class KotlinxSerializationJsonObjectAdapter : JsonAdapter<JsonObject>() {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Recursive writer for one element, matching each kotlinx node kind to the corresponding
     * writer call.
     */
    private fun writeJsonElement(writer: JsonWriter, element: JsonElement) {
        when (element) {
            JsonNull -> writer.nullValue()
            is JsonPrimitive -> {
                if (element.isString) {
                    writer.value(element.content)
                } else {
                    val content = element.content
                    when {
                        content == "true" -> writer.value(true)
                        content == "false" -> writer.value(false)
                        // A numeric literal with a decimal point, such as "0.25", becomes a
                        // double, while "1024" becomes a long, so integers are not widened to
                        // doubles.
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
                // Keys are written before their values so the writer's name-then-value order holds
                // at every nesting level.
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
    override fun fromJson(reader: JsonReader): JsonObject? {
        return when (reader.peek()) {
            JsonReader.Token.NULL -> {
                // Consuming the null advances the reader, and the field is reported as null.
                reader.nextNull<Any?>()
                null
            }

            JsonReader.Token.BEGIN_OBJECT -> {
                // The whole object's text is taken from the reader at once, so nested content is
                // parsed in a single pass.
                val jsonString = reader.nextSource().use { source -> source.readUtf8() }
                try {
                    json.parseToJsonElement(jsonString).jsonObject
                } catch (e: Exception) {
                    // If parsing fails, an empty object is returned rather than an exception.
                    JsonObject(emptyMap())
                }
            }

            else -> {
                // Arrays, strings and other tokens are skipped so later fields still read
                // correctly, and null is returned.
                reader.skipValue()
                null
            }
        }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: JsonObject?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            // Entries are written in the map's iteration order.
            for ((key, element) in value) {
                writer.name(key)
                writeJsonElement(writer, element)
            }
            writer.endObject()
        }
    }
}
