/*
 * Helpers for JsonArrayWrapper: one copies an existing array into a builder, and the other judges
 * a string valid when parsing it as an array throws nothing.
 */
package json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder

internal object JsonArrayUtils {
    internal fun JsonArrayBuilder.copyInto(existing: JsonArray) = existing.forEach { add(it) }

    internal fun isValidJsonArray(text: String): Boolean =
        try {
            JsonArrayWrapper(text)
            true
        } catch (e: Exception) {
            false
        }
}
