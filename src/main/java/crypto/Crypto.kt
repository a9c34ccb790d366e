/*
 * Provides scrypt key derivation, SHA-256 hex hashing, and secretbox-style authenticated
 * encryption built from XSalsa20 and Poly1305. encrypt and decrypt must use the same 32-byte key.
 * The 24-byte nonce travels alongside a payload laid out as a 16-byte tag followed by the
 * ciphertext.
 */
package crypto

import org.bouncycastle.crypto.engines.XSalsa20Engine
import org.bouncycastle.crypto.generators.SCrypt
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.util.Arrays

import java.security.SecureRandom

class Crypto {
    private val random = SecureRandom()

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun deriveKey(password: String, salt: String, n: Int, r: Int, p: Int, length: Int): String {
        val key = SCrypt.generate(
            password.toByteArray(),
            salt.toByteArray(),
            n, r, p, length
        )
        return key.joinToString("") { String.format("%02x", it) }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun encrypt(plaintext: String, secretKey: ByteArray): EncryptedPayload {
        require(secretKey.size == 32) { "secretKey must be 32 bytes" }
        val nonce = ByteArray(24)
        random.nextBytes(nonce)
        val message = plaintext.toByteArray()
        val c = XSalsa20Engine()
        c.init(true, ParametersWithIV(KeyParameter(secretKey), nonce))
        val S = ByteArray(32) // Salsa block 0 → 32-byte Poly1305 key
        // The first 32 keystream bytes are consumed as the MAC key, so message encryption starts
        // at keystream offset 32. decrypt repeats this order to stay in step.
        c.processBytes(ByteArray(32), 0, 32, S, 0)
        val ciphertext = ByteArray(message.size)
        c.processBytes(message, 0, message.size, ciphertext, 0)
        val mac = Poly1305()
        mac.init(KeyParameter(S))
        // The tag covers the ciphertext, not the plaintext.
        mac.update(ciphertext, 0, ciphertext.size)
        val tag = ByteArray(TAG_LENGTH_BYTES)
        mac.doFinal(tag, 0)
        // tag prepended to ciphertext
        return EncryptedPayload(tag + ciphertext, nonce)
    }

    fun decrypt(text: ByteArray, nonce: ByteArray, secretKey: ByteArray): String? {
        if (secretKey.size != 32) return null // Must be secretbox key
        if (nonce.size != 24) return null // Must be secretbox nonce
        // Text of exactly 16 bytes passes and decrypts to an empty message.
        if (text.size < TAG_LENGTH_BYTES) return null // Must be tag+message

        val CONTENT_OFFSET = TAG_LENGTH_BYTES
        val c = XSalsa20Engine()
        c.init(false, ParametersWithIV(KeyParameter(secretKey), nonce))
        // Generate Salsa20 keystream block 0 for Poly1305 one-time key
        val S = ByteArray(32)
        c.processBytes(ByteArray(32), 0, 32, S, 0)
        val messageLength = text.size - CONTENT_OFFSET
        val mac = Poly1305()
        mac.init(KeyParameter(S))
        mac.update(text, CONTENT_OFFSET, messageLength)
        val calculated = ByteArray(TAG_LENGTH_BYTES)
        mac.doFinal(calculated, 0)
        // The tag is checked in constant time before any decryption, so a wrong key, a wrong nonce
        // or altered text yields null.
        if (!Arrays.constantTimeAreEqual(calculated, text.copyOfRange(0, TAG_LENGTH_BYTES))) {
            return null // Tag does not match
        }
        val encryptedBytes = ByteArray(messageLength)
        c.processBytes(text, CONTENT_OFFSET, messageLength, encryptedBytes, 0)
        // Decodes as UTF-8, the same charset encrypt used to encode.
        return String(encryptedBytes)
    }

    /**
     * Hashes the UTF-8 bytes of the input and returns 64 lowercase hex characters.
     */
    internal fun sha256Hex(input: String): String {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}

private const val TAG_LENGTH_BYTES = 16
