/*
 * Decodes base64 text, standard or URL-safe alphabet, padded or not (JWT parts, JWK
 * coordinates).
 */
package codec

import java.util.Base64

object Base64Decoder {

    fun decode(text: String): ByteArray =
        Base64.getDecoder().decode(text.replace('-', '+').replace('_', '/'))

    fun decodeToString(text: String): String = String(decode(text), Charsets.UTF_8)
}
