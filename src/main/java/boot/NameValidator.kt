/*
 * Summaries of names and texts that keep the text itself out of what is stored or sent: a SHA-256
 * hex hash, a CRC-32 and a word count. A null text counts as empty.
 */
package boot

import java.security.MessageDigest
import java.util.zip.CRC32

object NameValidator {

    @JvmStatic
    fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun crc(text: String?): Long {
        if (text == null) return 0
        return CRC32().apply { update(text.toByteArray(Charsets.UTF_8)) }.value
    }

    /** Runs of non-whitespace characters; "  a b\tc " has 3. */
    @JvmStatic
    fun countWords(text: String?): Int =
        text?.trim()?.split(Regex("\\s+"))?.count { it.isNotEmpty() } ?: 0
}
