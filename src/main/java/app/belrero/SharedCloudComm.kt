/*
 * Routes app traffic to a list of cloud servers through one CloudClient, which lives in the
 * companion object and is shared by every instance and by the static helpers. Each new instance
 * rebuilds the server list from the stored dispatch list, or from the configured server URL, and
 * installs a fresh active client for everyone. Request methods send either raw payloads or
 * JSON-RPC envelopes, to customServer when one is set. request and requestWithSource first may
 * fetch a new server list from the config service and persist it in AppSettings, where later
 * constructions read it.
 */
package app.belrero

import app.core.SdkCore
import com.bd.android.shared.crash.ICrashReporter
import app.settings.AppSettings
import app.util.ObservableSet
import app.util.logIfEmpty
import cloud.sydalor.CloudResponse
import json.JsonObjectWrapper
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import io.ktor.http.HttpStatusCode

class SharedCloudComm {

    companion object {
        private var clientId: String? = null
        private var serverCache = ObservableSet<String>()
        /**
         * Every constructor run replaces this client, so startClient and stopClient act on
         * whichever client the latest instance installed.
         */
        private var client = CloudClient()
        private var autoRefresh = true

        private fun getDefaultSettings(): ICrashReporter? {
            return null
        }
        fun getClientId(): String? = clientId
        fun setClientId(clientId: String) { this.clientId = clientId }

        fun onFailure(t: Throwable?) {
            getDefaultSettings()
        }
        fun setAutoRefresh(enabled: Boolean) { autoRefresh = enabled }
        fun setJwtEnabled(isJWT: Boolean) {
            AppSettings.isJwtEnabled = (isJWT)
        }
        fun startClient() {
            client.start()
        }
        fun stopClient() {
            client.stop()
        }
        /**
         * Builds a throwaway instance, which also resets the shared client and server list. Only
         * an exact 200 counts as up, so other 2xx codes return false here, unlike isSuccessCode.
         */
        suspend fun getServerStatus(timeout: Int) : Boolean {
            val comm = SharedCloudComm()
            val response = comm.sendToService("_ServerStatus", timeout )
            return (200 == response.status)
        }
        /**
         * The check runs on the Default dispatcher and the callback runs on Main, so the callback
         * may update UI.
         */
        fun checkServerStatus(timeout: Int,  callback: (isStatus: Boolean) -> Unit)  {
            val scope = CoroutineScope(Dispatchers.Default)

            scope.launch {
                val response =  getServerStatus( timeout )
                withContext(Dispatchers.Main) {
                    callback( response )
                }
            }
        }

        /**
         * When no environment name has been stored yet, the client is not restarted.
         */
        fun initialize(clientId: String, userAgent: String) {
            SdkCore.initialize()
            this.clientId = clientId
            CloudCommUtils.updateUserAgent(userAgent)
            val environment = AppSettings.serverEnvironment.environment.name
            val lastEnvironment = AppSettings.lastEnvironmentName
            // Restart the client only when the environment changed since the last stored one
            if (lastEnvironment != null && environment != lastEnvironment)
            {
                startClient()
            }
        }

        /**
         * Half-open range: 200 and 299 pass, 300 fails.
         */
        /**
         * Forgets the dispatch servers learnt so far, so the next request asks bdnc/config again
         * and starts from the configured server.
         */
        fun clearCache() {
            serverCache.clear()
            AppSettings.setDispatchList(emptyList())
            AppSettings.dispatchLastRefreshTime = 0L
        }

        fun resetServerCache() = clearCache()

        fun isSuccessCode(value: Int): Boolean {
            return value >= 200 && value < 300
        }

        fun isSuccessResponse(code: HttpStatusCode): Boolean {
            return isSuccessCode(code.value)

        }

        /**
         * If the stored list is empty, the validated configured URL becomes the only entry, so the
         * client always has at least one server.
         */
        private fun syncServerList() {
            val serverListNew = AppSettings.dispatchList
            serverCache.clear()
            serverCache.addAll(serverListNew.toMutableList())
            if (serverCache.isEmpty2()) {
                serverCache.add(CloudCommUtils.validateServerName(AppSettings.serverUrl))
            }
        }
    }

    /**
     * Set only by setCustomServer. Once it is true, refreshServers leaves the server list
     * unchanged for this instance.
     */
    private var customServerSet = false
    internal var customServer: String? = null

    /**
     * Runs on every construction, so creating any instance swaps the shared client that all other
     * instances use, and stops the client it replaces.
     */
    init {
        syncServerList()
        val newClient = CloudClient()
        newClient.setServers(serverCache.toList())
        newClient.setActive(true)
        client.stop()
        client = newClient
    }

    suspend fun sendRequest(
        endpoint: String,
        params: Map<String, String>,
        isJwtServiceRequest: Boolean,
        customTimeout: Int?
    ): CloudResponse {
        return client.send(endpoint, params, isJwtServiceRequest, customTimeout)
    }

    /**
     * The id is always 1. When source is given, it is written into the caller's params object
     * itself, not into a copy.
     */
    private fun buildRequest(method: String, params: JsonObjectWrapper, source: JsonObjectWrapper?): JsonObjectWrapper {
        val request = JsonObjectWrapper()
        request.putInt("id", 1)
        request.putString("jsonrpc", "2.0");
        request.putString("method", method)
        source?.let { params.putObject("connect_source", it) }
        request.putObject("params", params)
        return request
    }

    /**
     * Uses customServer when it is set, and otherwise the configured URL. The boolean tells
     * createServiceUrl which of the two it received.
     */
    suspend fun sendToService(service: String, customTimeout: Int?): CloudResponse {

        val server = AppSettings.serverUrl.logIfEmpty("SharedCloudComm", "Server URL is empty")
        val current = customServer
        val server2 = current ?: server
        val serverPatched = current != null
        val serviceUrl = CloudCommUtils.createServiceUrl(server2, service, serverPatched)
        return client.send(serviceUrl, null, false, customTimeout)
    }

    suspend fun sendPayload(service: String?, payload: JsonObjectWrapper): CloudResponse? {
        return client.post(service, payload.toString(), server = customServer)
    }

    suspend fun sendMethodCall(service: String?, method: String, params: JsonObjectWrapper): CloudResponse? {
        val request = buildRequest(method, params, null)
        return client.post(service, request.toString(), server = customServer)
    }

    private suspend fun refreshServers() {
        if (!autoRefresh || customServerSet) {
            return
        }
        // Checks if too soon since last refresh...
        val env = AppSettings.serverEnvironment.environment
        val environment = env.name
        val lastEnvironment = AppSettings.lastEnvironmentName
        val changedEnvironment = environment != lastEnvironment
        val lastRefreshTime = AppSettings.dispatchLastRefreshTime
        // Elapsed whole seconds. abs also turns a stored time later than now into a positive gap.
        // Example: a refresh 90,000 ms ago gives 90, so with a 120 s interval the fetch is skipped
        // unless the environment changed.
        val interval = abs(Clock.System.now().toEpochMilliseconds() - lastRefreshTime) / 1000
        val dispatchTimeSet = interval < AppSettings.dispatchBenchmarkInterval
        if (dispatchTimeSet && !changedEnvironment) {
            return
        }
        val payload = JsonObjectWrapper("{}")
        val server = AppSettings.serverEnvironment.url
        // Always asks the environment's own server, never customServer.
        val response = client.sendTo("bdnc/config", payload.toString(), server = server)
        response?.let {
            // The refresh time is stored only after a success status, even when result is null. A
            // failed or missing response therefore leaves the old time, so the next request
            // retries.
            if (isSuccessCode(response.status)) {
                response.result?.let {
                    val result = JsonObjectWrapper(it)
                    AppSettings.dispatchBenchmarkInterval = result.getInt("benchmarkInterval")
                    val servers = result.getJsonArray("servers")
                        ?: JsonArray(emptyList())

                    serverCache.clear()

                    // The configured server always stays first in the list
                    val newServername = CloudCommUtils.validateServerName(AppSettings.serverUrl)
                    if (!serverCache.contains2(newServername))
                        serverCache.add( newServername )
                    // Drops repeats within the returned list and keeps first-seen order.
                    val newservers = mutableListOf<String>()
                    for (i in 0 until servers.size) {
                        val url = servers[i].jsonPrimitive
                        val newname=CloudCommUtils.validateServerName(url.content)
                        if ( !newservers.contains( newname ) )
                            newservers.add(newname)
                    }
                    serverCache.addAll( newservers )
                    val cachedList = serverCache.toList()
                    client.setServers( cachedList  )
                    // Persisting the list and the environment lets later constructors and refresh
                    // checks see them.
                    AppSettings.setDispatchList(cachedList)
                    AppSettings.setLastEnvironmentName(environment)
                }
                AppSettings.dispatchLastRefreshTime = Clock.System.now().toEpochMilliseconds()
            }
        }
    }

    /**
     * Refreshes servers before sending, unlike sendPayload, which posts without refreshing.
     */
    suspend fun request(service: String?, payload: JsonObjectWrapper): CloudResponse? {
        refreshServers()
        return client.sendTo(service, payload.toString(), server = customServer)
    }

    suspend fun requestWithSource(
        service: String?,
        method: String,
        params: JsonObjectWrapper,
        source: JsonObjectWrapper?,
        customTimeout: Int?
    ): CloudResponse? {
        refreshServers()
        val request = buildRequest(method, params, source)
        return client.sendTo(service, request.toString(), server = customServer, timeout = customTimeout)
    }

    /**
     * Blocks the calling thread until sendAsk returns.
     */
    fun requestAsk(
        queryID: Int,
        server: String,
        service: String?,
        payload: String,
        contentType: String,
        customTimeout: Int?
    ): CloudResponse = runBlocking {
        client.sendAsk(queryID, server, service, payload, contentType, timeout = customTimeout)
    }

    /**
     * Passing the configured URL changes nothing, so customServer stays null and auto refresh
     * stays active.
     */
    fun setCustomServer(serverName: String) {
        if (AppSettings.serverUrl == serverName) {
            return
        }
        customServerSet = true
        customServer = serverName
    }

    suspend fun uploadFile(filePath: String, uri: String, id: String): CloudResponse? {
        return client.upload(filePath, uri, id)
    }
}
