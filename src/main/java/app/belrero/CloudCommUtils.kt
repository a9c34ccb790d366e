/*
 * Builds cloud service URLs, parses server replies into CloudResponse objects, and holds the
 * shared routing lists and helpers around them. A request URL comes from getServiceUrl or
 * createServiceUrl, where the JWT setting and the service lists choose the base URL before
 * joinPath appends the service. The raw reply text then goes through handleServerResponse, which
 * calls parseResponse and, through it, the object or array parser, and stamps the HTTP status on
 * the result. All state is either the read-only service lists or userAgent, which is written only
 * through updateUserAgent.
 */
package app.belrero

import analytics.AnalyticsEvent
import app.events2.EventsManager
import net.jalvovia.getRedirectUrl
import json.JsonArrayUtils
import json.JsonArrayWrapper
import json.JsonObjectUtils
import json.JsonObjectWrapper
import cloud.sydalor.CloudError
import cloud.sydalor.CloudResponse
import app.settings.AppSettings
import app.util.AppLogger
import app.util.logIfEmpty

object CloudCommUtils {

    /**
     * Matched by substring, not equality, so "uconnect/deepfake" also counts as a connect service
     * because it contains "connect".
     */
    val connectServices: List<String> = listOf(
        "connect",
        "lid",
        "ncc",
        "belrero",
        "_ServerStatus",
        "services/scam_alert"
    )

    /**
     * Checked before connectServices in createServiceUrl, so "connect/dcr" keeps the caller's base
     * URL even though it also contains "connect".
     */
    val jwtServices: List<String> = listOf(
        "dcr",
        "default_app_settings",
        "bdnc/config",
        "karma/input",
        "uconnect/deepfake",
        "android-sdk/config",
        "connect/dcr"
    )

    @JvmField
    val bucketTestServices: List<String> = listOf(
        "karma/input",
        "default_app_settings",
        "bucket-testing",
        "bdnc/config",
        "uconnect/deepfake",
        "android-sdk/config",
        "connect/dcr"
    )

    var userAgent: String? = null
        private set

    // Joins base and path with exactly one slash and drops a trailing slash
    private fun joinPath(base: String, path: String): String {
        var url = base
        if (url.endsWith("/")) {
            if (path.startsWith("/")) {
                url += path.substring(1)
            } else {
                url += path
            }
        } else {
            if (path.startsWith("/")) {
                url += path
            } else {
                url += "/$path"
            }
        }

        if (url.endsWith("/")) {
            url = url.substring(0, url.length - 1)
        }
        return url
    }

    /**
     * A null reply becomes error -107 with the caller's status. An error with code 32004, or a 409
     * on a JWT request, is reported with status 409. Any other error keeps httpStatus. A reply
     * with no error and no result is wrapped whole as the result.
     */
    fun handleServerResponse(
        serverResponse: String?,
        isJwtServiceRequest: Boolean,
        queryId: Int,
        httpStatus: Int
    ): CloudResponse {
        if (serverResponse == null) {
            return CloudResponse(null, CloudError(-107, "Error while reading server response", null))
                .apply { this.status = httpStatus }
        }

        val parsed = parseResponse(serverResponse)
        val err = parsed.error
        return if (err == null) {
            if (parsed.result != null) {
                parsed.apply {
                    this.status = httpStatus
                    this.requestId = serverResponse
                }
            } else {
                CloudResponse(result = serverResponse).apply {
                    this.status = httpStatus
                    this.requestId = serverResponse
                }
            }
        } else if (err.code == 32004 ||
            (isJwtServiceRequest && httpStatus == 409)) {
            // Credential failures are always reported with a 409 status
            AppLogger.warning("BdCloudCommWrapper", "Wrong credentials for request: ($queryId)")
            CloudResponse(error = err).apply {
                this.status = 409
                this.requestId = serverResponse
            }
        } else {
            CloudResponse(error = parsed.error).apply {
                this.status = httpStatus
                this.requestId = serverResponse
            }
        }
    }

    fun createServiceUrl(baseUrl: String, service: String?, isCustomUrl: Boolean): String {
        return if (isCustomUrl) {
            joinPath(baseUrl, service ?: "")
        } else if (service == null || service.isEmpty()) {
            baseUrl
        } else {
            var fullUrl = baseUrl

            // Base replacement applies only when JWT is on and the service is not a JWT service.
            // Connect services then go to the connect URL, and every other service goes to the GPN
            // URL.
            if (AppSettings.isJwtEnabled && !isJwtService(service)) {
                if (isConnectService(service)) {
                    AppLogger.debug("CloudCommUtils", "createServiceURL: JWT is enabled and is connect service")
                    fullUrl = AppSettings.connectUrl
                } else {
                    AppLogger.debug("CloudCommUtils", "createServiceURL: JWT is enabled and is NOT connect service")
                    fullUrl = AppSettings.gpnUrl
                }
            } else {
                AppLogger.debug("CloudCommUtils", "createServiceURL: JWT is not enabled or is JWT service URL or is connect service default URL")
            }

            fullUrl = joinPath(fullUrl, service)
            AppLogger.debug("CloudCommUtils", "createServiceURL: fullUrl: $fullUrl")
            fullUrl
        }
    }

    /**
     * The first element that carries an "error" object or status "error" decides the outcome, and
     * later elements are never read. If no element fails, the whole array text becomes the result.
     */
    fun parseJsonArrayResponse(serverResponse: String): CloudResponse {
        val jArray = JsonArrayWrapper(serverResponse)
        for (i in 0 until jArray.size()) {
            val item = jArray.get(i)

            item.getJsonObject("error")?.let {
                return CloudResponse(
                    error = CloudError(
                        it.getInt("code"),
                        it.getString("message"),
                        it.getValue("data").toString()
                    )
                )
            }

            if (item.getString("status") == "error") {
                return CloudResponse(
                    error = CloudError(
                        item.getInt("code"),
                        item.getString("message"),
                        item.getValue("data").toString()
                    )
                )
            }
        }
        return CloudResponse(result = serverResponse)
    }

    /**
     * Checks run in order: an "error" object, then status "error" with top-level code and message,
     * then a "result" field, whose value is returned as text. If none is present, the full text is
     * returned.
     */
    fun parseJsonObjectResponse(serverResponse: String): CloudResponse {
        val jObject = JsonObjectWrapper(serverResponse)

        jObject.getJsonObject("error")?.let {
            return CloudResponse(
                error = CloudError(
                    it.getInt("code"),
                    it.getString("message"),
                    it.getValue("data").toString()
                )
            )
        }

        if (jObject.getString("status") == "error") {
            return CloudResponse(
                error = CloudError(
                    jObject.getInt("code"),
                    jObject.getString("message"),
                    jObject.getValue("data").toString()
                )
            )
        }

        jObject.getValue("result")?.let {
            return CloudResponse(result = it.toString())
        }

        return CloudResponse(result = serverResponse)
    }

    fun getServiceUrl(service: String?): String {
        return createServiceUrl(AppSettings.serverUrl, service, false)
    }

    /**
     * The object check runs first, so only text that is not a valid JSON object is tried as an
     * array. Text that is neither is passed through unchanged as a successful result.
     */
    fun parseResponse(serverResponse: String): CloudResponse {
        if (JsonObjectUtils.isValidJsonObject(serverResponse)) {
            return parseJsonObjectResponse(serverResponse).apply {
                requestId = serverResponse
            }
        } else if (JsonArrayUtils.isValidJsonArray(serverResponse)) {
            return parseJsonArrayResponse(serverResponse).apply {
                requestId = serverResponse
            }
        }

        return CloudResponse(result = serverResponse)
    }

    fun isConnectService(service: String): Boolean {
        return connectServices.any { service.contains(it) }
    }

    fun isJwtService(service: String): Boolean {
        return jwtServices.any { service.contains(it) }
    }

    // Strips the "user_token" entry from a JSON payload and tidies the whitespace left behind
    fun removeUserToken(payload: String, isTest: Boolean = false): String {
        var result = payload
        if (!AppSettings.isJwtEnabled && !isTest) {
            return result
        }

        // The first alternative removes the entry along with its trailing comma. The second
        // catches a last entry by removing the comma before it, so {"a":1, "user_token":"x"}
        // becomes {"a":1}.
        val regex1 = "\"user_token\"\\s*:\\s*\"[^\"]*\"\\s*,?|,?\\s*\"user_token\"\\s*:\\s*\"[^\"]*\"".toRegex()
        result = regex1.replace(result, "")

        result = result.replace("\\{\\s+".toRegex(), "{")
        result = result.replace("\\s+\\}".toRegex(), "}")
        // This collapse applies to the whole text, including runs of spaces inside string values.
        result = result.replace("\\s{2,}".toRegex(), " ")

        return result
    }

    // Forgets the learnt dispatch servers, so the next request asks bdnc/config again
    fun resetCache() = SharedCloudComm.resetServerCache()

    fun updateUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    /**
     * Null or blank input gives false. Otherwise the result is true only when the service contains
     * none of the bucketTestServices entries.
     */
    fun isBucketTestService(service: String?): Boolean {
        if (service.isNullOrEmpty() || service.isBlank()) return false
        return !bucketTestServices.any { service.contains(it) }
    }

    fun reportAuthenticationEvent(failReason: String? = null, subReason: String? = null, server: String? = null, failCode: Int? = null) {
        // A null failReason marks the event as a success. Any non-null value, even an empty one,
        // marks it "wrong_credentials".
        val status = if (failReason == null) "success" else "wrong_credentials"
        val params = mutableMapOf(
            "authentication_type" to "jwt_validation",
            "authentication_status" to status
        )

        if (failReason != null) {
            params.put("authentication_fail_reason", failReason)
        }
        if (subReason != null) {
            params.put("authentication_fail_subreason", subReason)
        }
        // A redirect URL is attached whenever HttpSupport has one, on success as well as failure.
        getRedirectUrl()?.let {
            params.put("redirect_url", it)
        }
        if (failCode != null) {
            params.put("authentication_fail_code", failCode.toString())
        }
        // The server name is recorded only for failures and only when it is not blank.
        if (status != "success" && !server.isNullOrBlank()) {
            params.put("server", server)
        }
        EventsManager.trackEvent(AnalyticsEvent("m_account_authenticated", params))
    }

    fun validateServerName(urlServer: String): String {
        if (urlServer.isEmpty()) {
            // An empty argument falls back to the configured server URL instead of producing a URL
            // from nothing.
            return AppSettings.serverUrl.logIfEmpty("CloudCommUtils", "validateServerName Server URL is empty")
        }

        var newServerName = urlServer
        if (!newServerName.startsWith("http")) {
            newServerName = "https://$newServerName"
        }
        if (newServerName.endsWith("/")) {
            newServerName = newServerName.substring(0, newServerName.length - 1)
        }
        return newServerName
    }
}
