/*
 * Uses the same read and write path as the other ConnectSource serializer, but through
 * CryptographyManager2. The message bytes are encrypted straight into the DataStore output stream,
 * and reading reverses this with decrypt followed by parseFrom.
 */
package connect.codec

import androidx.datastore.core.Serializer
import com.bd.android.connect.ConnectSource
import com.bd.android.shared.SharedUtils
import crypto.CryptographyManager
import java.io.InputStream
import java.io.OutputStream

class ConnectSourceSerializer(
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
            // After reporting, writeTo rethrows, so a failed
            // encryption surfaces to the DataStore caller.
            e.printStackTrace()
            throw e
        }
    }

}
