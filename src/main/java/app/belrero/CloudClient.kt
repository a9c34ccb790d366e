/*
 * The one HTTP client behind SharedCloudComm. It holds the current server list and a Ktor client
 * from createHttpClient, which start builds and stop closes. send issues a GET with the params as
 * query, the other calls POST their body to <server>/<service>, where the server is the given
 * one, else the first of the list, else the configured server URL. Every reply goes through
 * CloudCommUtils.handleServerResponse, which stamps the HTTP status on the CloudResponse; a call
 * that fails before a reply gives that function's null-reply error.
 */
package app.belrero

import app.settings.AppSettings
import cloud.sydalor.CloudResponse
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CancellationException
import net.jalvovia.createHttpClient
import java.io.File

class CloudClient {

    private var servers: List<String> = emptyList()
    private var httpClient: HttpClient? = null

    fun start() {
        if (httpClient == null) {
            httpClient = createHttpClient()
        }
    }

    fun stop() {
        httpClient?.close()
        httpClient = null
    }

    fun setServers(servers: List<String>) {
        this.servers = servers
    }

    fun setActive(active: Boolean) {
        if (active) start() else stop()
    }

    private fun http(): HttpClient = httpClient ?: createHttpClient().also { httpClient = it }

    private fun serverFor(server: String?): String =
        server ?: servers.firstOrNull() ?: AppSettings.serverUrl

    // User agent, and the bearer token for non-JWT-service requests once JWT is on
    private fun HttpRequestBuilder.commonHeaders(isJwtServiceRequest: Boolean, timeout: Int?) {
        CloudCommUtils.userAgent?.let { header(HttpHeaders.UserAgent, it) }
        if (AppSettings.isJwtEnabled && !isJwtServiceRequest && AppSettings.hasAccessToken) {
            header(HttpHeaders.Authorization, "Bearer ${AppSettings.accessToken}")
        }
        timeout?.let { timeout { requestTimeoutMillis = it.toLong() } }
    }

    private suspend fun call(isJwtServiceRequest: Boolean, queryId: Int, block: suspend HttpClient.() -> HttpResponse): CloudResponse {
        return try {
            val response = http().block()
            CloudCommUtils.handleServerResponse(response.bodyAsText(), isJwtServiceRequest, queryId, response.status.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SharedCloudComm.onFailure(e)
            CloudCommUtils.handleServerResponse(null, isJwtServiceRequest, queryId, -1)
        }
    }

    suspend fun send(endpoint: String, params: Map<String, String>?, isJwtServiceRequest: Boolean, timeout: Int?): CloudResponse =
        call(isJwtServiceRequest, 0) {
            get(endpoint) {
                params?.forEach { (key, value) -> parameter(key, value) }
                commonHeaders(isJwtServiceRequest, timeout)
            }
        }

    suspend fun sendAsk(queryID: Int, server: String, service: String?, payload: String, contentType: String, timeout: Int?): CloudResponse {
        val isJwtServiceRequest = service != null && CloudCommUtils.isJwtService(service)
        val url = CloudCommUtils.createServiceUrl(serverFor(server), service, false)
        return call(isJwtServiceRequest, queryID) {
            post(url) {
                setBody(TextContent(CloudCommUtils.removeUserToken(payload), ContentType.parse(contentType)))
                commonHeaders(isJwtServiceRequest, timeout)
            }
        }
    }

    suspend fun sendTo(service: String?, body: String, server: String?, timeout: Int? = null): CloudResponse? {
        val isJwtServiceRequest = service != null && CloudCommUtils.isJwtService(service)
        // A given server is used as is; otherwise createServiceUrl may swap in the JWT base URLs
        val url = CloudCommUtils.createServiceUrl(serverFor(server), service, server != null)
        return call(isJwtServiceRequest, 0) {
            post(url) {
                setBody(TextContent(CloudCommUtils.removeUserToken(body), ContentType.Application.Json))
                commonHeaders(isJwtServiceRequest, timeout)
            }
        }
    }

    suspend fun post(service: String?, body: String, server: String?): CloudResponse? =
        sendTo(service, body, server)

    /**
     * Puts the file's bytes to the upload location the cloud handed out for the given id.
     */
    suspend fun upload(filePath: String, uri: String, id: String): CloudResponse? =
        call(false, 0) {
            put(uri) {
                setBody(ByteArrayContent(File(filePath).readBytes(), ContentType.Application.OctetStream))
                commonHeaders(true, null)
            }
        }
}
