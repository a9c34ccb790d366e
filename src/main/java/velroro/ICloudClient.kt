/*
 * What CloudService builds on: ask posts one payload to <server>/<service> with an optional
 * bearer token and turns the reply into a CloudResponse, merge folds the answers of several asks
 * into one, and the refresh job and its mutex, kept once for every client, let concurrent callers
 * share a single token refresh. clearTokens forgets the stored JWT pair.
 */
package velroro

import app.belrero.CloudCommUtils
import app.belrero.SharedCloudComm
import app.settings.AppSettings
import cloud.sydalor.CloudResponse
import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import net.jalvovia.createHttpClient

interface ICloudClient {

    companion object {
        private val httpClient: HttpClient by lazy { createHttpClient() }
        private val mutex = Mutex()
        private var refreshJob: Deferred<BearerTokens?>? = null
    }

    /**
     * isGroupRequest marks one part of a grouped ask; each part is sent as it is.
     */
    suspend fun ask(
        queryId: Int,
        server: String,
        service: String,
        data: String,
        contentType: String?,
        isJwtServiceRequest: Boolean,
        accessToken: String?,
        usesCustomUrl: Boolean,
        customTimeout: Int?,
        isGroupRequest: Boolean
    ): CloudResponse {
        val url = CloudCommUtils.createServiceUrl(server, service, usesCustomUrl)
        return try {
            val response = httpClient.post(url) {
                CloudCommUtils.userAgent?.let { header(HttpHeaders.UserAgent, it) }
                if (!accessToken.isNullOrEmpty()) header(HttpHeaders.Authorization, "Bearer $accessToken")
                customTimeout?.let { timeout { requestTimeoutMillis = it.toLong() } }
                setBody(TextContent(CloudCommUtils.removeUserToken(data), contentType?.let { ContentType.parse(it) } ?: ContentType.Application.Json))
            }
            CloudCommUtils.handleServerResponse(response.bodyAsText(), isJwtServiceRequest, queryId, response.status.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SharedCloudComm.onFailure(e)
            CloudCommUtils.handleServerResponse(null, isJwtServiceRequest, queryId, -1)
        }
    }

    /**
     * The first answer that carries an error or a non-2xx status is returned as it is. Otherwise
     * the results, in the given order, are joined into one JSON array under the first status.
     */
    fun merge(responses: List<CloudResponse>): CloudResponse {
        responses.firstOrNull { it.error != null || !SharedCloudComm.isSuccessCode(it.status) }?.let { return it }
        val result = responses.mapNotNull { it.result }.joinToString(",", "[", "]")
        return CloudResponse(result = result).apply {
            status = responses.firstOrNull()?.status ?: 200
        }
    }

    fun getRefreshJob(): Deferred<BearerTokens?>? = refreshJob

    fun setRefreshJob(job: Deferred<BearerTokens?>?) {
        refreshJob = job
    }

    fun refreshMutex(): Mutex = mutex

    fun clearTokens() {
        AppSettings.clearAccessToken()
        AppSettings.clearRefreshToken()
    }
}
