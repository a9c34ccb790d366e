/*
 * Holds an encrypted message and its nonce. Equality, hashing and toString work on the array
 * contents rather than on the array references.
 */
package crypto

class EncryptedPayload internal constructor(
    val text: ByteArray,
    val nonce: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EncryptedPayload

        if (!text.contentEquals(other.text)) return false
        if (!nonce.contentEquals(other.nonce)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.contentHashCode()
        // Combines both content hashes with the multiplier 31, so payloads that are equal also
        // hash alike.
        result = 31 * result + nonce.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "EncryptedPayload(text=${text.contentToString()}, nonce=${nonce.contentToString()})"
    }
}
