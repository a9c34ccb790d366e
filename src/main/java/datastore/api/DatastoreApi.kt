package datastore.api

import app.datastore.dto.CreateDatastoreRequest
import app.datastore.dto.CreateDatastoreResponse
import app.datastore.dto.DatastoreDto
import app.datastore.dto.DatastoreListDto

/**
 * Datastore API client with basic datastore management methods.
 */
interface DatastoreApi {

    /** Read a list of all datastores for the account. */
    suspend fun readDatastoreList(token: String, payload: ByteArray?): DatastoreListDto

    /** Creates a new datastore in the account. */
    suspend fun createDatastore(
        token: String,
        payload: ByteArray?,
        request: CreateDatastoreRequest
    ): CreateDatastoreResponse

    /** Read an entire datastore for a specific datastore id in the account. */
    suspend fun readDatastore(token: String, payload: ByteArray?, datastoreId: String): DatastoreDto

    /** Uploads a datastore to the server. */
    suspend fun uploadDatastore(
        token: String,
        payload: ByteArray?,
        datastoreId: String,
        data: String?,
        dataNonce: String?,
        secretKey: String?,
        secretKeyNonce: String?,
        description: String?,
        isDefault: Boolean?,
    )
}
