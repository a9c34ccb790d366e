/*
 * Keeps a ConnectSource protobuf as encrypted bytes for a DataStore. writeTo turns the message
 * into bytes and hands them to CryptographyManager.encrypt, and readFrom decrypts the stream and
 * parses it back. In both directions any exception is sent to the crash reporter; a failed write
 * is then rethrown, so DataStore keeps the old file.
 */
package connect.codec

import androidx.datastore.core.Serializer
import com.bd.android.connect.ConnectSource
import com.bd.android.shared.SharedUtils
import crypto.CryptographyManager
import java.io.InputStream
import java.io.OutputStream

class CryptoConnectSourceSerializer(
    private val cryptographyManager: CryptographyManager,
) : Serializer<ConnectSource> {
    override val defaultValue: ConnectSource = ConnectSource.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): ConnectSource {
        return try {
            val decryptedDataAsByteArray = cryptographyManager.decrypt(input)
            ConnectSource.parseFrom(decryptedDataAsByteArray)
        } catch (e: Exception) {
            SharedUtils.getCrashReporter()?.report(e)
            e.printStackTrace()
            // Any decrypt or parse failure, including an empty or unreadable file, yields the
            // empty default message instead of propagating.
            defaultValue
        }
    }

    override suspend fun writeTo(t: ConnectSource, output: OutputStream) {
        try {
        val encryptThis = t.toByteArray()
        cryptographyManager.encrypt(
            dataToBeEncrypted = encryptThis,
            outputStream = output
        )
        } catch (e: Exception) {
            SharedUtils.getCrashReporter()?.report(e)
            e.printStackTrace()
            throw e
        }
    }

}
