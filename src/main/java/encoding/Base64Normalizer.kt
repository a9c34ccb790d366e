/*
 * Prepares a base64 segment for a strict decoder: surrounding whitespace and any padding are
 * dropped (padBase64 adds the right amount back), and the text becomes its bytes.
 */
package encoding

fun normalizeBase64(segment: String): ByteArray = segment.trim().trimEnd('=').encodeToByteArray()
