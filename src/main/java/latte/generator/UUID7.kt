/*
 * Time-ordered UUIDs, version 7 (RFC 9562): the 48-bit Unix time in milliseconds, then the
 * version and variant bits around random bits, so ids made later sort after earlier ones.
 */
package latte.generator

import java.security.SecureRandom
import java.util.UUID

object UUID7 {

    private val random = SecureRandom()

    fun generate(): UUID {
        val millis = System.currentTimeMillis() and 0xFFFFFFFFFFFFL
        val randA = random.nextInt(1 shl 12).toLong()
        val msb = (millis shl 16) or (0x7L shl 12) or randA
        val lsb = (random.nextLong() and 0x3FFFFFFFFFFFFFFFL) or Long.MIN_VALUE
        return UUID(msb, lsb)
    }
}
