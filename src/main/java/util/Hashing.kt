/*
 * One-way forms of personal values, for use where the value itself must not be kept or sent: the
 * lowercase hex SHA-256 of the value. A null or blank value has no sanitized form.
 */
package util

import java.security.MessageDigest

object Hashing {

    @JvmStatic
    fun sanitize(value: String?): String? {
        if (value.isNullOrBlank()) return null
        return MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
