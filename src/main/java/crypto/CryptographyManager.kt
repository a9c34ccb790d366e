/*
 * Encrypts bytes straight into a stream and decrypts a stream back into bytes, for the encrypted
 * DataStore serializers (connect/codec).
 */
package crypto

import java.io.InputStream
import java.io.OutputStream

interface CryptographyManager {
    fun encrypt(dataToBeEncrypted: ByteArray, outputStream: OutputStream)
    fun decrypt(inputStream: InputStream): ByteArray
}
