/*
 * Implements SecretApi with one apiClient.call on the /secret/ path: PUT with 201 expected, the
 * encrypted data and its nonce as hex, the link and parent ids and the callback details. The
 * request carries an Authorization header of the form "Token <token>" and the session key for
 * the CryptoInterceptor; the reply is parsed with the injected Gson.
 */
package secrets.api

import app.autofill4.HexCodec
import com.google.gson.Gson
import crypto.remote.SecurePassRetrofitApiClient

internal class SecretApiClient(
    val apiClient: SecurePassRetrofitApiClient,
    val gson: Gson,
) : SecretApi {

    override suspend fun createRecord(
        token: String,
        sessionSecretKey: ByteArray?,
        dataCipher: ByteArray,
        dataNonce: ByteArray,
        linkId: String,
        parentDatastoreId: String?,
        parentShareId: String?,
        callbackUrl: String,
        callbackUser: String,
        callbackPass: String,
    ): CreateSecretResponse {
        val headers = mapOf("Authorization" to "Token $token")
        // Null parent ids are left out of the body.
        val body =
            mutableMapOf<String, Any>().apply {
                put("data", HexCodec.bytesToHex(dataCipher))
                put("data_nonce", HexCodec.bytesToHex(dataNonce))
                put("link_id", linkId)
                parentDatastoreId?.let { put("parent_datastore_id", it) }
                parentShareId?.let { put("parent_share_id", it) }
                put("callback_url", callbackUrl)
                put("callback_user", callbackUser)
                put("callback_pass", callbackPass)
            }
        val response =
            apiClient.call(
                method = "PUT",
                endpoint = "/secret/",
                code = 201,
                data = body,
                headers = headers,
                rawBody = sessionSecretKey,
            )
        return gson.fromJson(response, CreateSecretResponse::class.java)
    }
}
