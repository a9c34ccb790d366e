/*
 * Converts a raw r‖s ECDSA signature to a DER SEQUENCE of two INTEGERs. The algorithm, resolved at
 * construction, fixes the coordinate width that splits r from s. encodeDerInteger and
 * encodeDerLength build each field.
 */
package jwt

/**
 * Holds a raw EC signature together with its algorithm.
 *
 * @property signature Raw signature bytes (r || s concatenated)
 * @property algorithm EC algorithm (ES256, ES384, ES512)
 */
class EcdsaSignature(
    val signature: ByteArray,
    algName: String,
) {
    /**
     * Resolved eagerly, so an unknown name fails construction with IllegalArgumentException.
     */
    val algorithm: EcAlgorithm =
        when (algName) {
            "ES256" -> EcAlgorithm.ES256
            "ES384" -> EcAlgorithm.ES384
            "ES512" -> EcAlgorithm.ES512
            else -> throw IllegalArgumentException("Unsupported algorithm: $algName")
        }

    /**
     * Get bit length of keys for this algorithm.
     */
    fun getKeyBits(): Int = when (algorithm) {
        EcAlgorithm.ES256 -> 256
        EcAlgorithm.ES384 -> 384
        // P-521 keys are 521 bits, so ES512 coordinates round up to 66 bytes; ES256 gives 32.
        EcAlgorithm.ES512 -> 521
    }

    /**
     * Get byte length of each coordinate (r or s).
     */
    fun getCoordinateBytes(): Int = (getKeyBits() + 7) / 8

    /**
     * Get the curve name for this algorithm.
     */
    fun getCurveName(): String = when (algorithm) {
        EcAlgorithm.ES256 -> "secp256r1" // P-256
        EcAlgorithm.ES384 -> "secp384r1" // P-384
        EcAlgorithm.ES512 -> "secp521r1" // P-521
    }

    /**
     * Convert raw EC signature as der sequence with 2 integers
     * Format: 0x30 <length> 0x02 <len> <r> 0x02 <len> <s>
     */
    fun toDerSignature(): ByteArray {
        val ecCoordLength = getCoordinateBytes()

        // Split into r and s components
        val r = signature.copyOfRange(0, ecCoordLength)
        // s takes every remaining byte, so a 64-byte ES256 signature splits into two 32-byte
        // halves.
        val s = signature.copyOfRange(ecCoordLength, signature.size)

        // Encode as DER: 0x30 <length> 0x02 <len> <r_bytes> 0x02 <len> <s_bytes>
        val rEncoded = encodeDerInteger(r)
        val sEncoded = encodeDerInteger(s)

        val innerContent = rEncoded + sEncoded
        val outerLength = innerContent.size

        // For ES512, two padded 67-byte INTEGERs give an inner length of 138, written in long form
        // as 0x81 0x8A.
        return byteArrayOf(0x30.toByte()) + encodeDerLength(outerLength) + innerContent
    }

    /**
     * Encode bytes as ASN.1 DER INTEGER
     */
    private fun encodeDerInteger(bytes: ByteArray): ByteArray {
        // Remove leading zeros
        var offset = 0
        // Stops before the last byte, so an all-zero component encodes as a single 0x00.
        while (offset < bytes.size - 1 && bytes[offset] == 0x00.toByte()) {
            offset++
        }
        val trimmed = bytes.copyOfRange(offset, bytes.size)

        // Add leading zero if MSB is set (to keep number positive in DER)
        val needsPadding = trimmed[0].toInt().and(0x80) != 0
        // A 32-byte r starting 0x9F becomes 33 bytes, encoded as 02 21 00 9F and so on.
        val value = if (needsPadding) {
            byteArrayOf(0x00.toByte()) + trimmed
        } else {
            trimmed
        }

        return byteArrayOf(0x02.toByte()) + encodeDerLength(value.size) + value
    }

    /**
     * Encode length in DER format
     */
    private fun encodeDerLength(length: Int): ByteArray = if (length < 0x80) {
        byteArrayOf(length.toByte())
    } else {
        // Significant bits divided by eight; 200 has 8 bits, so one byte, and the output is 0x81
        // 0xC8.
        val byteCount = (32 - length.countLeadingZeroBits()) / 8
        val bytes = ByteArray(byteCount)
        for (i in 0 until byteCount) {
            bytes[i] = ((length shr (byteCount - 1 - i) * 8) and 0xFF).toByte()
        }
        // The first byte's high bit marks long form, and its low bits count the length bytes that
        // follow.
        byteArrayOf((byteCount or 0x80).toByte()) + bytes
    }

    companion object
}
