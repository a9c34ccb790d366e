/*
 * Creates an encrypted secret record on the remote service. It first reads the session
 * credentials, then makes a fresh random 32-byte key, serializes the field map to JSON and
 * encrypts it with that key. Only the ciphertext and nonce are sent, together with the link,
 * parent and callback details. The returned Secret pairs the id from the response with the
 * plaintext fields and the generated key. API failures are reported to analytics and rethrown.
 */
package repository

import analytics.EventTracker
import crypto.Crypto
import secrets.api.SecretApi
import app.securestorage.SecureStorage
import dispatcher.DispatcherManager
import loki.session.SessionData
import datastore.Secret
import credentials.AutofillRecordFactory
import com.google.gson.Gson
import java.security.SecureRandom
import kotlinx.coroutines.withContext

class SecretRepositoryImpl(
    private val secretApiClient: SecretApi,
    private val cryptoManager: Crypto,
    private val gson: Gson,
    private val secureStorage: SecureStorage,
    private val dispatcherManager: DispatcherManager
) :
    AutofillRecordFactory {

    companion object {
        private val TAG = SecretRepositoryImpl::class.java.simpleName
    }

    override suspend fun createRecord(
        fields: Map<String, Any>,
        linkId: String,
        parentDatastoreId: String?,
        parentShareId: String?,
        callbackUrl: String,
        callbackUser: String,
        callbackPass: String
    ): Secret {
        val sessionData = getSessionData()
        // A new key is made for every secret and is not stored by this class; it only leaves
        // through the returned Secret, so the caller must keep it for the data to be readable
        // again.
        val secretKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val dataPayload = gson.toJson(fields)
        // Encryption runs before the try block, so a failure here propagates without being
        // reported to analytics.
        val encryptedField = cryptoManager.encrypt(dataPayload, secretKey)

        return try {
            // When no token could be read, an empty string is sent rather than skipping the
            // request.
            val token = sessionData.lokiToken.orEmpty()

            val response = withContext(dispatcherManager.io) {
                secretApiClient.createRecord(
                    token = token,
                    sessionSecretKey = sessionData.sessionSecretKey,
                    dataCipher = encryptedField.text,
                    dataNonce = encryptedField.nonce,
                    linkId = linkId,
                    parentDatastoreId = parentDatastoreId,
                    parentShareId = parentShareId,
                    callbackUrl = callbackUrl,
                    callbackUser = callbackUser,
                    callbackPass = callbackPass
                )
            }

            Secret(
                secretId = response.secretId,
                data = fields,
                secretKey = secretKey
            )
        } catch (e: Exception) {
            // Every exception from the request, including cancellation, is reported and then
            // wrapped with the original kept as the cause.
            EventTracker.reportCriticalIssue(
                "error_creating_secret",
                "Error creating secret: $e"
            )
            throw Exception("Error creating secret: ${e.message}", e)
        }
    }

    // Falls back to empty session data when the stored values cannot be read.
    private suspend fun getSessionData(): SessionData {
        return try {
            // If any one of the three reads throws, all three values are discarded, even those
            // already read.
            withContext(dispatcherManager.io) {
                val token = secureStorage.readString("token")
                val sessionSecretKey = secureStorage.readHexKey("session_secret_key")
                val secretKey = secureStorage.readHexKey("secret_key")
                SessionData(
                    lokiToken = token,
                    sessionSecretKey = sessionSecretKey,
                    secretKey = secretKey
                )
            }
        } catch (e: Exception) {
            SessionData(null, null, null)
        }
    }
}
