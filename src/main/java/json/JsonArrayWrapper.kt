/*
 * Keeps an immutable JsonArray behind a reassignable field, so every add builds a new array
 * holding the old elements plus the new object. Parsing malformed text throws.
 */
package json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray

class JsonArrayWrapper() {
    internal constructor(jsonString: String) : this() {
        array = json.decodeFromString<JsonArray>(jsonString)
    }

    private var array: JsonArray = JsonArray(emptyList())

    /**
     * The element is re-parsed as an object, so a non-object element throws here.
     */
    internal fun get(index: Int): JsonObjectWrapper = JsonObjectWrapper(array[index].toString())

    internal fun size(): Int = array.size

    internal fun add(element: JsonObjectWrapper) {
        array = buildJsonArray {
            with(JsonArrayUtils) { copyInto(array) }
            add(element.getContent())
        }
    }

    override fun toString(): String = array.toString()

    internal companion object JsonArrayCompanion {
        private val json = Json {
            ignoreUnknownKeys = true
        }
    }
}
