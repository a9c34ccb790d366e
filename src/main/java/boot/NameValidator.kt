/*
 * Summaries of names and texts that keep the text itself out of what is stored or sent: a SHA-256
 * hex hash, a CRC-32 and a word count. A null text counts as empty. extractDomain gives the root
 * domain (last two labels of the host, or the whole address for an IP) of the first URL the pattern
 * finds in a text.
 */
package boot

import android.net.Uri
import java.security.MessageDigest
import java.util.regex.Pattern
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

    @JvmStatic
    fun extractDomain(pattern: Pattern, text: String?): String? {
        if (text == null) return null
        val matcher = pattern.matcher(text)
        if (!matcher.find()) return null
        val found = matcher.group()
        val host = Uri.parse(if (found.contains("://")) found else "http://$found").host?.lowercase() ?: return null
        if (host.all { it.isDigit() || it == '.' }) return host
        val labels = host.trimEnd('.').split('.')
        return if (labels.size <= 2) labels.joinToString(".") else labels.takeLast(2).joinToString(".")
    }
}
