/*
 * Implements DatastoreApi by mapping each operation to one apiClient.call on the /datastore/ path
 * and, when data comes back, parsing the response with the injected Gson into the matching DTO.
 * Every request carries an Authorization header of the form "Token <token>" and forwards payload
 * unchanged. The method selects the operation: GET lists all datastores or reads one, PUT creates
 * one with 201 as the expected code, and POST uploads one with 200 expected.
 */
package datastore.api

import app.datastore.dto.CreateDatastoreRequest
import app.datastore.dto.CreateDatastoreResponse
import app.datastore.dto.DatastoreDto
import app.datastore.dto.DatastoreListDto
import com.google.gson.Gson
import crypto.remote.SecurePassRetrofitApiClient

/** Datastore API client with basic datastore management methods. */
internal class DatastoreApiClient(
    val apiClient: SecurePassRetrofitApiClient,
    val gson: Gson,
) : DatastoreApi {

    override suspend fun uploadDatastore(
        token: String,
        payload: ByteArray?,
        datastoreId: String,
        data: String?,
        dataNonce: String?,
        secretKey: String?,
        secretKeyNonce: String?,
        description: String?,
        isDefault: Boolean?,
    ) {
        val headers = mapOf("Authorization" to "Token $token")
        // Only non-null optional arguments become keys, so a null argument leaves its key out
        // instead of sending a null; datastore_id is always present. For example, with only data
        // and isDefault=false given, the body holds datastore_id, data and is_default.
        val body =
            mutableMapOf<String, Any>().apply {
                put("datastore_id", datastoreId)
                data?.let { put("data", it) }
                dataNonce?.let { put("data_nonce", it) }
                secretKey?.let { put("secret_key", it) }
                secretKeyNonce?.let { put("secret_key_nonce", it) }
                isDefault?.let { put("is_default", it) }
                description?.let { put("description", it) }
            }

        // The upload's response is not read, so this method returns nothing to its caller.
        apiClient.call(method = "POST", endpoint = "/datastore/", code = 200, data = body, headers = headers, rawBody = payload)
    }

    override suspend fun createDatastore(
        token: String,
        payload: ByteArray?,
        request: CreateDatastoreRequest,
    ): CreateDatastoreResponse {
        val headers = mapOf("Authorization" to "Token $token")
        val response =
            apiClient.call(
                method = "PUT",
                endpoint = "/datastore/",
                code = 201,
                headers = headers,
                data = request,
                rawBody = payload,
            )
        return gson.fromJson(response, CreateDatastoreResponse::class.java)
    }

    override suspend fun readDatastoreList(
        token: String,
        payload: ByteArray?,
    ): DatastoreListDto {
        val headers = mapOf("Authorization" to "Token $token")
        val response =
            apiClient.call(
                method = "GET",
                endpoint = "/datastore/",
                headers = headers,
                code = 200,
                data = null,
                rawBody = payload,
            )
        return gson.fromJson(response, DatastoreListDto::class.java)
    }

    override suspend fun readDatastore(
        token: String,
        payload: ByteArray?,
        datastoreId: String,
    ): DatastoreDto {
        val headers = mapOf("Authorization" to "Token $token")
        // The id is placed into the path as given, so id abc becomes /datastore/abc/.
        val response =
            apiClient.call(
                method = "GET",
                endpoint = "/datastore/$datastoreId/",
                headers = headers,
                code = 200,
                data = null,
                rawBody = payload,
            )
        return gson.fromJson(response, DatastoreDto::class.java)
    }
}
