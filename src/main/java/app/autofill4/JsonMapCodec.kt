/*
 * Converts maps to and from JSON with Gson. Encoding uses a new Gson instance each time, while
 * decoding uses the instance the caller passes in.
 */
package app.autofill4

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object JsonMapCodec {

    fun toJson4(map: Map<String, Any>): String {
        val gson = Gson()
        // Gson writes each value according to its runtime type, and the map's keys become the JSON
        // object's keys.
        return gson.toJson(map)
    }

    /**
     * Decodes a JSON string containing key-value pairs
     * into a [Map] with string keys and string values.
     *
     * @param gson Gson instance used for deserialization
     * @param jsonString JSON string to parse
     * @return Map parsed from the JSON string
     */
    fun fromJsonToMap(gson: Gson, jsonString: String): Map<String, String> {
        val type: Type = object : TypeToken<Map<String, String>>() {}.type
        // Gson gets a generic Type rather than a class, so the result is typed as a map of strings
        // to strings.
        return gson.fromJson(jsonString, type)
    }
}
