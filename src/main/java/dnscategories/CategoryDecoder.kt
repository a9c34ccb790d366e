/*
 * Decodes the categories of a filtered DNS answer: hex digits of UTF-8 text holding the category
 * names separated by commas. For example "6164732c736f6369616c" gives [ads, social]; empty names
 * are dropped. Text that is not hex throws NumberFormatException.
 */
package dnscategories

import java.nio.charset.StandardCharsets

object CategoryDecoder {
    fun decode(hex: String): List<String> {
        val text = hex.trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            .toString(StandardCharsets.UTF_8)
        return text.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
}
