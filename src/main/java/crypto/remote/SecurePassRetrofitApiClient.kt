/*
 * Sends a request through CryptoApi to a URL built from a base prefix and an endpoint, then
 * returns the JSON body only if the status matches the code the caller expected. checkResponse
 * calls onUnauthorized on any 401, reads the error body once and maps the status to a typed
 * exception, using parseErrorMessage to pick a readable message.
 */
package crypto.remote

import com.lantavia.loki_mobile_plugin.data.datasource.remote.core.BadRequestException
import com.lantavia.loki_mobile_plugin.data.datasource.remote.core.ForbiddenException
import com.lantavia.loki_mobile_plugin.data.datasource.remote.core.InternalServerErrorException
import com.lantavia.loki_mobile_plugin.data.datasource.remote.core.ServiceUnavailableException
import com.lantavia.loki_mobile_plugin.data.datasource.remote.core.UnauthorizedException
import com.lantavia.loki_mobile_plugin.data.datasource.remote.core.UnknownException
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response

class SecurePassRetrofitApiClient(
    private val dynamicApi: CryptoApi,
    private val gson: Gson,
    private val baseUrl: String,
    private val onUnauthorized: () -> Unit
) {

    suspend fun call(
        method: String, endpoint: String, code: Int,
        data: Any? = null,
        headers: Map<String, String>? = null,
        rawBody: ByteArray? = null,
        baseUrl: String? = null
    ): JsonObject? {
        // A per-call baseUrl replaces the constructor one; the strings are joined as-is, so any
        // separating slash must already be in one of them.
        val urlPath = baseUrl?.let { it + endpoint } ?: (this.baseUrl + endpoint)

        val safeHeaders = headers ?: emptyMap()
        val cryptoParams = CryptoParams(rawBody)

        // The method name is uppercased first, so "post" also matches; GET sends no data, and any
        // other method throws before a request is made.
        val response = when (method.uppercase()) {
            "POST" -> dynamicApi.postRequest(
                urlPath,
                safeHeaders,
                data,
                cryptoParams
            )
            "PUT" -> dynamicApi.putRequest(
                urlPath,
                safeHeaders,
                data,
                cryptoParams
            )
            "GET" -> dynamicApi.getRequest(
                urlPath,
                safeHeaders,
                cryptoParams
            )
            else -> throw UnsupportedOperationException("Method $method not implemented")
        }

        checkResponse(response, code)
        return response.body()
    }

    /**
     * Gives the first entry of a non_field_errors array, e.g. {"non_field_errors":["Bad token"]}
     * gives "Bad token"; JSON without that key, or a body that fails to parse, gives the raw body,
     * and a blank body gives null so the caller uses the HTTP reason phrase.
     */
    private fun parseErrorMessage(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null
        return try {
            val json = gson.fromJson(errorBody, JsonObject::class.java)
            if (json.has("non_field_errors")) {
                json.getAsJsonArray("non_field_errors")[0].asString
            } else {
                errorBody
            }
        } catch (e: Exception) {
            errorBody
        }
    }

    private fun checkResponse(response: Response<JsonObject>, expectedCode: Int) {
        // Runs before the expected-code check, so the callback fires on every 401, even when 401
        // was expected.
        if (response.code() == 401) onUnauthorized()
        if (response.code() == expectedCode) return

        // A read failure is treated the same as having no error body.
        val errorBody = try {
            response.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        val message = parseErrorMessage(errorBody) ?: response.message()

        when (response.code()) {
            // A redirect with a message is accepted; only an empty one is an error
            301 -> if (message.isEmpty()) throw BadRequestException("ERROR_RECEIVED_301")
            400 -> throw BadRequestException(message)
            401 -> throw UnauthorizedException(message)
            403 -> throw ForbiddenException(message)
            500 -> throw InternalServerErrorException(message)
            503 -> throw ServiceUnavailableException(message)
            else -> throw UnknownException(response.code(), message)
        }
    }
}
