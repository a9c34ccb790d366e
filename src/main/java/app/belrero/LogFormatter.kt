/*
 * Lays out a logged HTTP body for reading: a JSON body comes back indented, any other text as it
 * was, and no body stays null.
 */
package app.belrero

import kotlinx.serialization.json.Json

object LogFormatter {
    private val prettyJson = Json { prettyPrint = true }

    fun formatBody(body: String?): String? {
        if (body.isNullOrBlank()) return body
        return try {
            prettyJson.encodeToString(prettyJson.parseToJsonElement(body))
        } catch (e: Exception) {
            body
        }
    }
}
