/*
 * Declares the POST, GET and PUT calls, each of whose replies is read as a Gson JsonObject.
 */
package crypto.remote

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Tag
import retrofit2.http.Url

interface CryptoApi {

    /**
     * The CryptoParams tag travels on the OkHttp request so CryptoInterceptor can pick up its
     * session key; a null tag leaves the request unencrypted.
     */
    @POST
    suspend fun postRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @Body body: Any?,
        @Tag params: CryptoParams?
    ): Response<JsonObject>

    @GET
    suspend fun getRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @Tag params: CryptoParams?,
    ): Response<JsonObject>

    @PUT
    suspend fun putRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @Body body: Any?,
        @Tag params: CryptoParams?
    ): Response<JsonObject>
}
