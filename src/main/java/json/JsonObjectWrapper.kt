/*
 * Wraps an immutable JsonObject in a reassignable field, so each put copies every existing entry
 * into a new object and then adds the new key. Typed getters return their default when the key is
 * missing or the value has the wrong shape, and they never throw. getValue picks the result type
 * by trying progressively looser parses, and it nests further wrappers for objects and arrays.
 */
package json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class JsonObjectWrapper() {
    internal constructor(jsonString: String) : this() {
        content = json.decodeFromString<JsonObject>(jsonString)
    }

    private var content: JsonObject = JsonObject(emptyMap())

    // Tries an object, then an array, then the primitive's text as Int, Long or Boolean, else the text itself.
    internal fun getValue(key: String): Any? = content[key]?.let { value ->
        try {
            // The object parse must come first. A primitive or an array fails here and falls
            // through to the array attempt.
            JsonObjectWrapper(value.toString())
        } catch (e: Exception) {
            try {
                JsonArrayWrapper(value.toString())
            } catch (e: Exception) {
                // Quotes are stripped, so the JSON string "123" becomes the Int 123, "3000000000"
                // overflows Int and becomes a Long, and the string "true" becomes a Boolean. A
                // JSON null comes back as the text "null".
                value.jsonPrimitive.content
                    .let {
                        try { return@let it.toInt() }
                        catch (e: Exception) {}
                        try { return@let it.toLong() }
                        catch (e: Exception) {}
                        if (it == "true" || it == "false") return@let it.toBoolean()
                        return@let it
                    }
            }
        }
    }

    /**
     * Gives null when the key is missing or the value is not an object.
     */
    internal fun getJsonObject(key: String): JsonObjectWrapper? =
        runCatching { content[key]?.jsonObject?.toString()?.let { JsonObjectWrapper(it) } }
            .getOrNull()

    /**
     * Gives null when the key is missing or the value is not an array.
     */
    internal fun getJsonArray(key: String): JsonArray? =
        runCatching { content[key]?.jsonArray }
            .getOrNull()

    /**
     * Any primitive is returned as its text, so the number 5 gives "5". Objects and arrays fall
     * back to the default.
     */
    /**
     * Like getString, but a missing key or a non-primitive value gives null.
     */
    internal fun getStringOrNull(key: String): String? =
        runCatching { content[key]?.jsonPrimitive?.content }.getOrNull()

    internal fun getString(key: String, default: String = ""): String =
        runCatching { content[key]?.jsonPrimitive?.content }.getOrNull() ?: default

    /**
     * Non-integral or out-of-range numbers fall back to the default, as with getLong and
     * getBoolean.
     */
    internal fun getInt(key: String, default: Int = 0): Int =
        runCatching { content[key]?.jsonPrimitive?.intOrNull }.getOrNull() ?: default

    internal fun getLong(key: String, default: Long = 0): Long =
        runCatching { content[key]?.jsonPrimitive?.longOrNull }.getOrNull() ?: default

    internal fun getBoolean(key: String, default: Boolean = false): Boolean =
        runCatching { content[key]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: default

    internal fun putString(key: String, value: String) {
        // The copied entries come first, so putting an existing key replaces its old value.
        content = buildJsonObject {
            with(JsonObjectUtils) { copyInto(this@JsonObjectWrapper.content) }
            put(key, JsonPrimitive(value))
        }
    }

    internal fun putInt(key: String, value: Int) {
        content = buildJsonObject {
            with(JsonObjectUtils) { copyInto(this@JsonObjectWrapper.content) }
            put(key, JsonPrimitive(value))
        }
    }

    internal fun putLong(key: String, value: Long) {
        content = buildJsonObject {
            with(JsonObjectUtils) { copyInto(this@JsonObjectWrapper.content) }
            put(key, JsonPrimitive(value))
        }
    }

    internal fun putObject(key: String, value: JsonObjectWrapper) {
        content = buildJsonObject {
            with(JsonObjectUtils) { copyInto(this@JsonObjectWrapper.content) }
            put(key, value.getContent())
        }
    }

    /**
     * Returns the current immutable instance, which later puts replace rather than change.
     */
    internal fun getContent(): JsonObject = content

    override fun toString(): String = content.toString()

    internal companion object JsonObjectCompanion {
        val json = Json {
            ignoreUnknownKeys = true
        }
    }
}
