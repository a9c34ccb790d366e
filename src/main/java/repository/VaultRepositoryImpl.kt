/*
 * Loads, creates and saves encrypted datastores through DatastoreApi, using credentials read from
 * SecureStorage on every call. The server's datastore list is cached in cachedOverview behind a
 * mutex, and each datastore's key is unwrapped with the user's secret key and cached in
 * datastoreKeys. getDatastore finds the default datastore of a type in the overview, or creates
 * one when none exists, then reads it with getDatastoreWithId, which also fills the key cache.
 * Saving needs a cached key and loads the datastore first if the key is missing. Most failures are
 * reported to EventTracker and rethrown.
 */
package repository

import com.google.gson.JsonElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.google.gson.Gson
import credentials.DatastoreProvider
import analytics.EventTracker
import app.autofill4.HexCodec
import app.datastore.dto.DatastoreListDto
import app.securestorage.SecureStorage
import crypto.Crypto
import crypto.EncryptedPayload
import datastore.Datastore
import datastore.Folder
import datastore.api.DatastoreApi
import loki.session.SessionData
import dispatcher.DispatcherManager
import java.security.SecureRandom

class VaultRepositoryImpl(
    private val gson: Gson,
    private val cryptoManager: Crypto,
    private val secureStorage: SecureStorage,
    private val datastoreApi: DatastoreApi,
    private val dispatcherManager: DispatcherManager
) : DatastoreProvider {

    companion object {
        private val TAG = VaultRepositoryImpl::class.java.simpleName
    }

    /**
     * Holds the last list fetched by getDatastoreOverview, later patched by createDatastore. It is
     * null before the first read and after close.
     */
    private var cachedOverview: DatastoreListDto? = null
    /**
     * Maps a datastore id to its decrypted key bytes. getDatastoreWithId fills it and
     * encryptDatastore reads it. A value is null when the decrypted hex could not be decoded.
     */
    private val datastoreKeys: MutableMap<String, ByteArray?> = mutableMapOf()
    /**
     * Guards every read and write of cachedOverview in getDatastoreOverview and createDatastore.
     */
    private val mutex = Mutex()

    override suspend fun getDatastore(
        type: String,
        datastoreId: String?
    ): Datastore {
        val sessionData = getSessionData()

        // A non-null datastoreId is used as given. An empty string skips the lookup and falls
        // through to creating a new datastore.
        var targetId = datastoreId ?: getDatastoreId(type, sessionData)
        if (targetId.isNotBlank()) {
            return getDatastoreWithId(targetId, sessionData)
        }

        // Create a new datastore if we are here
        targetId = try {
            // createDatastore also appends the new entry to any cached overview, so later lookups
            // find it without a refetch.
            createDatastore(type, "Default", true, sessionData)
        } catch (t: Exception) {
            EventTracker.reportCriticalIssue(
                "error_creating_datastore",
                "Failed to create datastore: $t"
            )
            throw t
        }
        return getDatastoreWithId(targetId, sessionData)
    }

    /**
     * Returns the id of the first entry whose type matches and whose isDefault is exactly true, so
     * a null isDefault counts as not default. It returns "" when the overview is null or nothing
     * matches, and getDatastore treats that as a signal to create one.
     */
    override suspend fun getDatastoreId(
        type: String,
        sessionData: SessionData,
        refresh: Boolean
    ): String {
        return try {
            getDatastoreOverview(sessionData, refresh)
                ?.datastores
                ?.find { it.type == type && it.isDefault == true }
                ?.id
                ?: ""
        } catch (t: Exception) {
            EventTracker.reportCriticalIssue(
                "error_getting_datastore_id",
                "Failed to get datastore id: $t"
            )
            throw t
        }
    }

    /**
     * Drops both caches, so the next calls refetch the overview and decrypt keys again. Secure
     * storage is left untouched.
     */
    override fun close() {
        cachedOverview = null
        datastoreKeys.clear()
    }

    override suspend fun updateDatastore(
        datastoreId: String,
        folder: Folder
    ) {
        val sessionData = getSessionData()
        val payload = try {
            encryptDatastore(datastoreId, folder, sessionData)
        } catch (t: Exception) {
            EventTracker.reportCriticalIssue(
                "error_encrypting_datastore",
                "Failed to encrypt datastore: $t"
            )
            // Unlike the other failure paths, this wraps the error in a new Exception and keeps
            // the original as its cause.
            throw Exception("Failed to encrypt datastore: ${t.message}", t)
        }
        val authToken = sessionData.lokiToken.orEmpty()
        // Upload errors are not sent to EventTracker and propagate to the caller unchanged.
        withContext(Dispatchers.IO) {
            datastoreApi.uploadDatastore(
                token = authToken,
                payload = sessionData.sessionSecretKey,
                datastoreId = datastoreId,
                data = HexCodec.bytesToHex(payload.text),
                dataNonce = HexCodec.bytesToHex(payload.nonce),
                null,
                null,
                null,
                null
            )
        }
    }

    override suspend fun getDatastoreInfo(): Datastore {
        return getDatastore("password")
    }

    /**
     * Returns the id from the server's response, or "" if the response has none.
     */
    suspend fun createDatastore(
        type: String,
        description: String,
        isDefault: Boolean,
        sessionData: SessionData
    ): String {
        // Fresh 256-bit datastore key, generated on the device with a secure RNG
        val secretKeyHex = HexCodec.bytesToHex(ByteArray(32).also { SecureRandom().nextBytes(it) })

        // Wrap it with the user's secret key
        val userSecret = sessionData.secretKey
            ?: throw IllegalStateException("User secret key is missing from session data")
        // The 64-character hex string of the 32 random bytes is encrypted, not the raw bytes.
        // getDatastoreWithId reverses this by decrypting and then calling hexToBytes.
        val encrypted = cryptoManager.encrypt(
            plaintext = secretKeyHex,
            secretKey = userSecret
        )

        // A missing token is sent as an empty string instead of failing here.
        val token = sessionData.lokiToken.orEmpty()

        val createResponse = withContext(Dispatchers.IO) {
            datastoreApi.createDatastore(
                token = token,
                payload = sessionData.sessionSecretKey,
                request = app.datastore.dto.CreateDatastoreRequest(
                    type = type,
                    description = description,
                    dataHex = "",
                    dataNonceHex = "",
                    isDefault = isDefault,
                    secretKeyHex = HexCodec.bytesToHex(encrypted.text),
                    secretKeyNonceHex = HexCodec.bytesToHex(encrypted.nonce)
                )
            )
        }

        // Add the new datastore to the cached overview so getDatastoreId() finds it
        val createdId = createResponse.datastoreId.orEmpty()
        // When no overview is cached, nothing is patched and the next getDatastoreOverview fetches
        // the full list.
        mutex.withLock {
            cachedOverview?.let { current ->
                val merged = current.datastores.orEmpty().toMutableList()
                // A new default entry replaces earlier defaults of the same type
                if (isDefault) merged.forEach { if (it.type == type) it.isDefault = false }
                merged.add(
                    app.datastore.dto.ReadDatastoreListEntry(
                        id = createdId,
                        type = type,
                        description = description,
                        isDefault = isDefault
                    )
                )
                cachedOverview = current.copy(datastores = merged)
            }
        }

        return createdId
    }

    /**
     * Serializes the data with Gson and encrypts the JSON with the datastore's own key, not the
     * user's key.
     */
    private suspend fun encryptDatastore(
        datastoreId: String,
        data: Any,
        sessionData: SessionData
    ): EncryptedPayload {
        val json = gson.toJson(data)

        if (!datastoreKeys.containsKey(datastoreId)) {
            // Called only so that datastoreKeys gets filled. The returned Datastore is discarded.
            getDatastoreWithId(datastoreId, sessionData)
        }

        val key = datastoreKeys[datastoreId]
            ?: throw IllegalStateException("Secret key not found for datastore $datastoreId")

        return cryptoManager.encrypt(plaintext = json, secretKey = key)
    }

    /**
     * Returns the cache unless a refresh is requested or the cached list has no datastores.
     * Otherwise it fetches the list and replaces the cache. The lock is held across the network
     * call, so concurrent callers wait and then receive the fresh cache.
     */
    suspend fun getDatastoreOverview(sessionData: SessionData, refresh: Boolean): DatastoreListDto? {
        return mutex.withLock {
            try {
                val cached = cachedOverview
                if (!refresh && cached?.datastores != null) {
                    return@withLock cached
                }

                val token = sessionData.lokiToken.orEmpty()
                val response = withContext(Dispatchers.IO) {
                    datastoreApi.readDatastoreList(
                        token = token,
                        payload = sessionData.sessionSecretKey
                    )
                }

                // The response is stored even when its datastores list is null. The next
                // non-refresh call will fetch again because of the check above.
                cachedOverview = response
                response

            } catch (t: Exception) {
                EventTracker.reportCriticalIssue(
                    "error_reading_datastore",
                    "Failed to read datastore overview: $t"
                )
                throw t
            }
        }
    }

    /**
     * Reads one datastore, unwraps its key with the user's secret key, caches the key, then
     * decrypts the content if any.
     */
    suspend fun getDatastoreWithId(datastoreId: String, sessionData: SessionData): Datastore {
        try {
            val token = sessionData.lokiToken.orEmpty()
            val datastoreResponse = withContext(Dispatchers.IO) {
                datastoreApi.readDatastore(
                    token = token,
                    payload = sessionData.sessionSecretKey,
                    datastoreId = datastoreId
                )
            }

            // decrypt secret key
            val encSecretKey = HexCodec.hexToBytes(datastoreResponse.secretKeyHex) ?: ByteArray(0)
            val encSecretKeyNonce = HexCodec.hexToBytes(datastoreResponse.secretKeyNonceHex) ?: ByteArray(0)
            val decryptedSecretHex = cryptoManager.decrypt(
                text = encSecretKey,
                nonce = encSecretKeyNonce,
                secretKey = (sessionData.secretKey ?: ByteArray(0))
            )
            val datastoreKey = HexCodec.hexToBytes(decryptedSecretHex)
            // The key is cached before the content is decrypted. It stays cached even if a later
            // step throws.
            datastoreKeys[datastoreId] = datastoreKey

            // decrypt data if available
            var decryptedData: Any? = null
            var decryptedFolder: Folder? = null
            val dataHex = datastoreResponse.dataHex
            // A datastore with no stored data yields an empty Folder and null data.
            if (!dataHex.isNullOrBlank()) {
                val dataBytes = HexCodec.hexToBytes(dataHex)
                val dataNonce = HexCodec.hexToBytes(datastoreResponse.dataNonceHex)
                if (dataBytes != null && dataNonce != null && datastoreKey != null) {
                    val json = cryptoManager.decrypt(dataBytes, dataNonce, datastoreKey)
                    if (json != null) {
                        // The decrypted JSON is parsed into a JsonElement tree first. The result of
                        // root.isJsonObject() decides whether that tree is mapped to Folder or to a plain Any
                        // value. Datastores of type "settings" and "generator-history" always map to Any.
                        val root = gson.fromJson(json, JsonElement::class.java)
                        if (root.isJsonObject() && datastoreResponse.type != "settings" &&
                            datastoreResponse.type != "generator-history") {
                            decryptedFolder = gson.fromJson(root, Folder::class.java)
                        } else {
                            decryptedData = gson.fromJson(root, Any::class.java)
                        }
                    }
                }
            }

            // A settings datastore always gets non-null data, using an empty map when nothing was
            // decrypted.
            if (decryptedData == null && datastoreResponse.type == "settings") {
                decryptedData = mapOf<String, Any?>()
            }

            return Datastore(
                datastoreId = datastoreId,
                type = datastoreResponse.type,
                data = decryptedFolder ?: Folder(datastoreId = datastoreId),
                dataKV = decryptedData,
                description = datastoreResponse.description,
                secretKey = datastoreKey,
                isDefault = datastoreResponse.isDefault
            )

        } catch (t: Exception) {
            EventTracker.reportCriticalIssue(
                "error_getting_datastore_with_id",
                "Failed to get datastore with id: $t"
            )
            throw t
        }
    }

    /**
     * Reads the token and both keys on the dispatcher from dispatcherManager. Any exception gives
     * an all-null SessionData instead of an error. createDatastore then throws
     * IllegalStateException for the missing secret key.
     */
    private suspend fun getSessionData(): SessionData = try {
        withContext(dispatcherManager.ioDispatcher()) {
            SessionData(
                lokiToken = secureStorage.readString("token"),
                sessionSecretKey = secureStorage.readHexKey("session_secret_key"),
                secretKey = secureStorage.readHexKey("secret_key")
            )
        }
    } catch (e: Exception) {
        SessionData(
            lokiToken = null,
            sessionSecretKey = null,
            secretKey = null
        )
    }

}
