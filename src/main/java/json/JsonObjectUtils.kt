/*
 * Copies every entry of an existing object into a builder so the wrapper's put methods can extend
 * it, and it judges a string a valid object when parsing it throws nothing.
 */
package json

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder

internal object JsonObjectUtils {
    internal fun JsonObjectBuilder.copyInto(existingObj: JsonObject) = existingObj.keys.forEach { key ->
        existingObj[key]?.let { put(key, it) }
    }

    internal fun isValidJsonObject(text: String): Boolean =
        try {
            JsonObjectWrapper(text)
            true
        } catch (e: Exception) {
            false
        }
}
