/*
 * Runs the client side of JWT login and token upkeep against cloud endpoints, keeping token state
 * in AppSettings. Each login first posts its credential to a dispatch call, validates the returned
 * dispatch token and then exchanges it with fetchTokens. fetchTokens and refreshTokens both pass a
 * good 200 body to handleTokenRefreshResult. getAccessToken refreshes when the stored expiry is
 * too close, and switching context and revocation post the stored tokens directly. Failures share
 * one CloudResponse shape: -107 when no response arrives, and buildErrorResponse for auth statuses
 * and tokens that fail local checks.
 */
package app.belrero

import app.broadcast.ApplicationErrorBroadcast
import app.error.AppError
import app.settings.AppSettings
import app.settings.Environment
import app.util.AppLogger
import cloud.sydalor.CloudError
import cloud.sydalor.CloudResponse
import json.JsonArrayWrapper
import json.JsonObjectUtils
import json.JsonObjectWrapper
import jwt.JwtToken
import jwt.JwtTokenManager
import jwt.TokenValidation
import kotlinx.datetime.Clock

/**
 * Log tag passed to AppLogger by refreshTokens.
 */
private const val TAG = "JWT_LOGIN_MANAGER"

/**
 * Manages JWT authentication and authorization workflows, including login operations
 * (via authorization code, user token, or bootstrap token) and token lifecycle management
 * (fetching, refreshing, revoking, and switching contexts).
 */
object JwtLoginManager {

    //==========================================================================
    // PUBLIC AUTHENTICATION ENTRY POINTS
    //==========================================================================

    /**
     * Fetches new access and refresh tokens using the provided registration token.
     *
     * Optionally sends a PKCE code verifier and a redirect URL.
     *
     * @param token the registration token.
     * @param appId the application ID.
     * @param verifier optional PKCE code verifier.
     * @param redirectUrl optional redirect URL.
     * @return [CloudResponse] wrapping either tokens or an error.
     */
    suspend fun fetchTokens(
        token: String?,
        appId: String,
        verifier: String?,
        redirectUrl: String?
    ): CloudResponse {
        // The verifier and redirect_url keys are added only when their arguments are non-null. The
        // grant is always registration_token, so this request always exchanges a dispatch or
        // registration token rather than a refresh token.
        val payload = JsonObjectWrapper().apply {
            putString("code", token)
            putString("app_id", appId)
            putString("grant", "registration_token")
            verifier?.let { putString("verifier", it) }
            redirectUrl?.let { putString("redirect_url", it) }
        }

        // A new SharedCloudComm is made on every call, and this object keeps no communication
        // state of its own.
        val cloud = SharedCloudComm()
        // A null transport result becomes error -107 with the default response status, so callers
        // can tell a missing response apart from a server status.
        val response = cloud.sendPayload("/connect/auth/v1/tokens", payload)
            ?: return CloudResponse(error = CloudError(-107, "Response is null"))

        val status = response.status
        if (status != 200) {
            // For 401 and 409 the raw body is wrapped by buildErrorResponse. The returned status
            // becomes 409 and the error code keeps the original status. Every other non-200 status
            // is passed back untouched.
            return if (isAuthErrorStatus(status)) {
                buildErrorResponse(response.result,null,status = status)
            } else response
        }

        // A 200 response with a null body or a body that is not a JSON object is returned as a
        // success without any token validation.
        val resultJson = response.result ?: return response
        if (!JsonObjectUtils.isValidJsonObject(resultJson)) {
            return response
        }

        val resultJsonObject = JsonObjectWrapper(resultJson)

        // Validates both returned tokens. On success it also records the refresh endpoint.
        val postRefreshValidation = handleTokenRefreshResult(resultJsonObject)

        if (postRefreshValidation is TokenValidation.Invalid) {
            // Because a custom code is given, -1001 becomes both the error code and the response
            // status.
            return buildErrorResponse(
                resultJson,
                customErrorMessage = "Invalid tokens after refresh/fetch",
                customErrorCode = -1001,
                status = status
            )
        }

        return response
    }

    /**
     * Retrieves the current access token, refreshing it proactively if close to expiration.
     *
     * @return valid access token string.
     * @throws IllegalStateException if no access token exists.
     * @throws AppError if the refresh token is blacklisted, the refresh fails or the token becomes empty.
     */
    suspend fun getAccessToken(): String {

        // An empty stored token throws IllegalStateException before any refresh is tried, so a
        // session that never logged in gets no network call.
        val accessToken = AppSettings.accessToken
        if (accessToken.isEmpty()) {
            throw IllegalStateException("Access token is empty")
        }
        val expirationTime = AppSettings.jwtExpirationTime
        val now = Clock.System.now().epochSeconds
        // The expiry time is compared with epoch seconds, so expirationTime and cacheTtl are taken
        // as seconds. For example, expiry 1000, now 900 and cacheTtl 60 give 100 > 60, and the
        // cached token is returned. At now 950 the margin is 50, so a refresh runs first.
        val isTokenValid = (expirationTime - now) > AppSettings.cacheTtl

        if (isTokenValid) {
            return accessToken
        }

        // refreshTokens validates the new pair before returning. The stored token is then read
        // again, not taken from the response.
        val refreshTokenResponse = refreshTokens()
        // Every error built by buildErrorResponse without a custom code carries status 409. So a
        // 401 or 409 from the refresh endpoint, or a pair that failed local validation, is
        // broadcast and thrown as BLACKLISTED_TOKEN here.
        if(refreshTokenResponse.status == 409){
            ApplicationErrorBroadcast.broadcast(refreshTokenResponse)
            throw AppError.Four0Nine("BLACKLISTED_TOKEN")
        }
        // Any other error, such as -107 or a pass-through server error, is thrown with its message
        // and the response status as the code.
        if (refreshTokenResponse.error != null) {
            throw AppError.Other(
                refreshTokenResponse.error?.message ?: "Unknown error",
                refreshTokenResponse.status
            )
        }

        // After successful refresh, get the new token (should be available now)
        val refreshedAccessToken = AppSettings.accessToken
        // Guards the case where the refresh reported no error but the stored token is still empty.
        if (refreshedAccessToken.isEmpty()) {
            throw AppError.Other("Access token is empty after refresh", -1)
        }
        return refreshedAccessToken
    }

    /**
     * Builds a standardized [CloudResponse] for token failure scenarios.
     *
     * @param requestId raw response body.
     * @param customErrorMessage optional override error message.
     * @param customErrorCode optional override error code; also used as the response status (409 otherwise).
     * @param localValidationSubReason optional reason of a failed local token validation.
     * @param status optional original HTTP status code.
     * @return [CloudResponse] representing the failure.
     */
    private fun buildErrorResponse(
        requestId: String?,
        customErrorMessage: String? = null,
        customErrorCode: Int? = null,
        localValidationSubReason: String? = null,
        status: Int? = null,
    ): CloudResponse {
        // Without a custom code the response status is always 409, whatever the original status
        // was.
        val responseStatus = customErrorCode ?: 409
        // Examples: status 401 with nothing else gives code 401 and status 409. A subreason alone
        // gives code -1002 and status 409. customErrorCode -1000 gives code -1000 and status
        // -1000. The custom code wins over the subreason and the status.
        val errorCode = when {
            localValidationSubReason != null && customErrorCode == null -> -1002
            customErrorCode != null -> customErrorCode
            status != null -> status
            else -> responseStatus
        }
        // Message precedence is custom message, then subreason, then the generic text. A null
        // custom message passed explicitly falls through in the same way.
        val errorMessage = customErrorMessage ?: localValidationSubReason ?: "Invalid token"
        return CloudResponse(
            error = CloudError(
                errorCode,
                errorMessage,
                localValidationSubReason
            )
        ).also {
            it.status = responseStatus
            // requestId holds the raw response body here, or a fixed marker when the body was
            // null.
            it.requestId = requestId ?: "Response is null"
        }
    }

    /**
     * Asks the server for a token pair scoped to another context, identified by the current access
     * token. The returned tokens are only checked with JwtToken.isValid and are never stored or
     * passed to handleTokenRefreshResult here.
     */
    suspend fun getNewTokenForSwitchContextJWT(contextId: String, appId: String): CloudResponse {
        val cloudCommunication = SharedCloudComm()
        val dataJson = JsonObjectWrapper().apply {
            putString("context_id", contextId)
            // The stored access token is sent as it is, without the proactive refresh done by
            // getAccessToken.
            putString("token", AppSettings.accessToken)
            putString("app_id", appId)
        }

        val response = cloudCommunication.sendPayload("connect/auth/v1/switch_context", dataJson)
            ?: return CloudResponse(error = CloudError(-107, "Response is null"))

        val status = response.status
        // A null or non-JSON body is returned before the status is looked at, so even a 401 or 409
        // without a JSON object body comes back unwrapped.
        val objectString = response.result ?: return response

        // Check if the result is a valid JSON object
        if (!JsonObjectUtils.isValidJsonObject(objectString)) {
            return response
        }

        val jsonObject = JsonObjectWrapper(objectString)

        return when (status) {
            200 -> {
                // Successfully got a new token, construct a CloudResponse
                val accessJwtToken = JwtToken.create(jsonObject.getStringOrNull("access_token"), JwtToken.TokenType.ACCESS)
                val refreshJwtToken = JwtToken.create(jsonObject.getStringOrNull("refresh_token"), JwtToken.TokenType.REFRESH)
                // The access token is checked first. Either token failing gives the same generic
                // error with code 200 and status 409, so the caller cannot tell which one failed.
                when {
                    !accessJwtToken.isValid() -> buildErrorResponse(
                        status = status,
                        requestId = objectString
                    )

                    !refreshJwtToken.isValid() -> buildErrorResponse(
                        status = status,
                        requestId = objectString
                    )

                    else -> {
                        response
                    }
                }
            }

            else -> {
                // Includes auth errors and all other errors
                if (isAuthErrorStatus(status)) {
                    // Auth statuses are rewrapped in the common failure shape, and any other
                    // status keeps its original error details.
                    buildErrorResponse(
                        status = status,
                        requestId = response.result
                    )
                } else {
                    // Not a token error, return the original response with its error details
                    response
                }
            }
        }
    }

    //==========================================================================
    // TOKEN VALIDATION / PROCESSING
    //==========================================================================

    /**
     * Handles standard set of checks on a newly received payload, persisting it
     * only if validation passes.
     *
     * @param resultJson the JSON object containing new access and refresh tokens.
     * @return [TokenValidation] representing the outcome.
     */
    suspend fun handleTokenRefreshResult(resultJson: JsonObjectWrapper): TokenValidation {
        // Read before either token is handled, so it reflects whether a token was stored when the
        // call began.
        val isFreshLogin = AppSettings.accessToken.isEmpty()
        // 1. Validate Access Token
        val accessToken = JwtToken.create(
            rawString = resultJson.getStringOrNull("access_token"),
            type = JwtToken.TokenType.ACCESS
        )
        // Both tokens are always handled, even when the access token already failed, so the
        // refresh token is checked in every case.
        val accessTokenValidation = JwtTokenManager.handleToken(accessToken)

        // 2. Validate Refresh Token
        val refreshToken = JwtToken.create(
            rawString = resultJson.getStringOrNull("refresh_token"),
            type = JwtToken.TokenType.REFRESH
        )
        val refreshTokenValidation = JwtTokenManager.handleToken(refreshToken)

        // Aggregate results
        return when {
            // Success Case: BOTH are explicitly Valid
            accessTokenValidation is TokenValidation.Valid && refreshTokenValidation is TokenValidation.Valid -> {
                // Stored only when both tokens are Valid. It may be null if the body has no
                // refresh_endpoint, and refreshTokens later posts to this value.
                AppSettings.refreshEndpoint = resultJson.getStringOrNull("refresh_endpoint").orEmpty()
                if (isFreshLogin) {
                    // The server cache is reset only on a first login, not on a routine refresh.
                    SharedCloudComm.resetServerCache()
                }
                TokenValidation.Valid // Return the common Valid object
            }

            // Failure Case 1: Access Token is Invalid
            accessTokenValidation is TokenValidation.Invalid -> {
                // Return the specific failure reason from the Access Token
                accessTokenValidation
            }

            // Failure Case 2: any other outcome
            else -> {
                // Return the result of the Refresh Token validation
                refreshTokenValidation
            }
        }
    }

    /**
     * Checks whether the status code is an authorization error (409 or 401).
     *
     * @param statusCode response status code.
     * @return true if the status indicates an authorization error.
     */
    fun isAuthErrorStatus(statusCode: Int): Boolean {
        // 401 and 409 are the only statuses the methods above rewrap as token failures.
        val authStatus = setOf(
            409,
            401
        )
        return statusCode in authStatus
    }

    /**
     * Checks if the login response's application context matches the required application ID.
     * Supports both format versions 1.0 and 2.0 of the response structure.
     *
     * @param resultJson the JSON representation of the response containing tokens or dispatch payloads.
     * @param appId the application ID that the token must be generated for.
     * @return `true` if the `app_id` or one of the `apps` in the `resultJson` matches the `appId`.
     */
    fun matchesAppId(resultJson: JsonObjectWrapper, appId: String): Boolean {
        // A missing format_version counts as 1.0. Any version other than 1.0 or 2.0 gives null, so
        // it never matches.
        val formatVersion = resultJson.getString("format_version", "1.0")

        val appIdFromResponse = when (formatVersion) {
            "1.0" -> {
                // Standard JWT: token.app_id must match expected
                resultJson.getStringOrNull("app_id")
            }
            "2.0" -> {
                // Multi-app JWT: at least one entry in token.apps must match expected
                val appsList = resultJson.getValue("apps") as? JsonArrayWrapper
                // A missing, non-array or empty apps value gives null and so no match.
                if (appsList == null || appsList.size() == 0) {
                    null
                } else {
                    // Go through the app_ids and stop at the expected one
                    var entryAppId: String? = null
                    // The loop stops on the first match. Without a match the variable keeps the
                    // last entry's app_id, which differs from appId, so the comparison still
                    // fails. Each entry is read as an object.
                    for (index in 0 until appsList.size()) {
                        entryAppId = appsList.get(index).getStringOrNull("app_id")
                        if (entryAppId == appId) {
                            break
                        }
                    }
                    entryAppId
                }
            }
            else -> null
        }

        // A null app id from the response never equals the non-null appId.
        return appIdFromResponse == appId
    }

    //==========================================================================
    // LOGIN WORKFLOWS
    //==========================================================================

    /**
     * Authenticates using the "dcr" dispatch with an authorization code and partner ID.
     *
     * @param authorizationCode the code from OAuth interaction.
     * @param partnerId the partner's unique identifier.
     * @param appId the application ID context.
     * @param verifier optional PKCE code verifier.
     * @param redirectUrl optional redirect URL.
     * @return the [CloudResponse] of the login operation.
     */
    suspend fun loginWithAuthorizationCode(authorizationCode: String,
                                           partnerId: String,
                                           appId: String,
                                           verifier: String?,
                                           redirectUrl: String?
    ): CloudResponse {
         // Sends the authorization code together with the partner ID. The verifier and redirect
         // URL are used only later, in the token exchange.
         val payload = JsonObjectWrapper().apply {
            putString("authorization_code", authorizationCode)
            putString("partner_id", partnerId)
        }
        return performDispatchTokenRequest(payload, appId, verifier, redirectUrl, false)
    }

    /**
     * Authenticates using the "dcr" dispatch with a user token.
     *
     * @param userToken the token identifying the user profile.
     * @param appId the application ID context.
     * @return the [CloudResponse] of the login operation.
     */
    suspend fun loginWithUserToken(userToken: String, appId: String): CloudResponse {
        val payload = JsonObjectWrapper().apply {
            putString("token", userToken)
        }
        // The defaults apply: no verifier, no redirect URL and no app-id check.
        return performDispatchTokenRequest(payload, appId)
    }

    /**
     * Authenticates using the "dcr" dispatch with a bootstrap token.
     *
     * @param bootstrapToken the bootstrap token.
     * @param appId the application ID context.
     * @return the [CloudResponse] of the login operation.
     */
    suspend fun loginWithBootstrapToken(bootstrapToken: String, appId: String): CloudResponse {
        val payload = JsonObjectWrapper().apply {
            putString("bootstrap_token", bootstrapToken)
        }
        // The only login that sets isAutoLogin, so only bootstrap logins check the app id in the
        // dispatch response.
        return performDispatchTokenRequest(payload, appId, null, null, true)
    }

    /**
     * Performs a dispatch token request with the given payload and handles the
     * dispatch response validation and token retrieval flow.
     * Centralizes the shared logic of all login methods.
     */
    private suspend fun performDispatchTokenRequest(
        payload: JsonObjectWrapper,
        appId: String,
        verifier: String? = null,
        redirectUrl: String? = null,
        isAutoLogin: Boolean = false
    ): CloudResponse {
        // Create SharedCloudComm instance - supports both custom and default server URLs
        val cloudCommunication = SharedCloudComm().apply {
            // Only in the BETA environment: use the configured URL, or the default beta URL if none is set
            if (AppSettings.environmentType == Environment.BETA) {
                // Outside BETA, customServer is left unset. In BETA, a blank configured URL falls
                // back to a fixed beta gateway.
                customServer = AppSettings.serverUrl.ifBlank {"https://beta-gateway.cloud.example"}
            }
        }
        
        // Unlike the token endpoints, dispatch goes through a method call on connect/dcr rather
        // than a plain payload post.
        val response = cloudCommunication.sendMethodCall("connect/dcr", "dispatch", payload)
            ?: return CloudResponse(error = CloudError(-107, "Response is null"))

        val status = response.status
        if (status != 200) {
            // Only 409 is rewrapped here. A 401 and every other non-200 status are returned
            // exactly as received.
            return when (status) {
                409 -> {
                    buildErrorResponse(
                        requestId = response.result,
                        customErrorMessage = null,
                        status = status,
                    )
                }
                else -> response
            }
        }

        val resultJson = response.result ?: return response

        if (!JsonObjectUtils.isValidJsonObject(resultJson)) {
            return response
        }

        val resultJsonObject = JsonObjectWrapper(resultJson)

        // Check if automatic login matches the expected app ID
        if (isAutoLogin && !matchesAppId(resultJsonObject, appId)) {
            return CloudResponse(
                error = CloudError(
                    -4005,
                    "Incorrect app id"
                )
            )
        }

        // Store server URLs from response
        AppSettings.gpnUrl = resultJsonObject.getStringOrNull("gpn_url").orEmpty()
        // The three server URLs are overwritten, possibly with null, before the dispatch token is
        // validated. A dispatch token that then fails still leaves the new URLs in place.
        AppSettings.connectUrl = resultJsonObject.getStringOrNull("connect_url").orEmpty()
        AppSettings.strongDnsUrl = resultJsonObject.getStringOrNull("strongdns_url").orEmpty()

        val dispatchToken = resultJsonObject.getStringOrNull("token")
        val infoDispatchToken =
            JwtToken.create(dispatchToken, JwtToken.TokenType.DISPATCH)

        // Only a Valid dispatch token moves on to fetchTokens, where the raw token string is sent
        // as the registration code.
        val tokenResult = JwtTokenManager.handleToken(infoDispatchToken)
        if (tokenResult !is TokenValidation.Valid) {
            // The code -1000 becomes both the error code and the status. The cause name from the
            // failed validation travels as the CloudError subreason.
            return buildErrorResponse(
                customErrorMessage = "Invalid dispatch token",
                customErrorCode = -1000,
                localValidationSubReason = (tokenResult as TokenValidation.Invalid).cause.name,
                status = status,
                requestId = resultJson
            )
        }

        // Proceed to fetch access and refresh tokens
        return fetchTokens(dispatchToken, appId, verifier, redirectUrl)
    }

    //==========================================================================
    // TOKEN LIFECYCLE MANAGEMENT
    //==========================================================================

    /**
     * Exchanges the current refresh token for a new access and refresh token pair.
     *
     * @return [CloudResponse] representing the refresh outcome.
     */
    suspend fun refreshTokens(): CloudResponse {
        // The log line is written at error level on every refresh.
        AppLogger.e(TAG, "Going to refresh access token..")

        val data = JsonObjectWrapper().apply {
            // The stored refresh token is sent even if it is empty, and nothing here checks it
            // first.
            putString("code", AppSettings.refreshToken)
            putString("grant", "refresh_token")
        }
        val cloudCommunication = SharedCloudComm()

        // The endpoint comes from AppSettings.refreshEndpoint, which handleTokenRefreshResult set
        // from the last good token response.
        val response = cloudCommunication.sendPayload(AppSettings.refreshEndpoint, data)
            ?: return CloudResponse(error = CloudError(-107, "Response is null"))

        val status = response.status

        if (status != 200) {
            // The server's own error message is kept when one exists. Without one,
            // buildErrorResponse falls back to the generic text, with the returned status set to
            // 409.
            if (isAuthErrorStatus(status)) {
                return buildErrorResponse(
                    customErrorMessage = response.error?.message, status = status,
                    requestId = response.result
                )
            }
            return response
        }

        val resultJson = response.result
                ?: return response

        if (!JsonObjectUtils.isValidJsonObject(resultJson)) {
            return response
        }

        val resultJsonObject = JsonObjectWrapper(resultJson)

        val postRefreshValidation = handleTokenRefreshResult(resultJsonObject)

        if (postRefreshValidation is TokenValidation.Invalid) {
            // No custom code is given, so the error code is -1002 with the cause name as message
            // and subreason, and the status is 409. getAccessToken treats this status as
            // blacklisted.
            return buildErrorResponse(status = status,
                localValidationSubReason = postRefreshValidation.cause.name,
                requestId = resultJson)
        }
        return response
    }

    /**
     * Revokes the current access token.
     *
     * @return [CloudResponse] of the revocation request.
     */
    suspend fun revokeAccessToken(): CloudResponse {
        // Revokes whatever access token is stored, without refreshing it first.
        val data = JsonObjectWrapper().apply {
            putString("token", AppSettings.accessToken)
        }
        val cloudCommunication = SharedCloudComm()
        val response = cloudCommunication.sendPayload("/connect/auth/v1/revoke", data)
            ?: return CloudResponse(error = CloudError(-107, "Response is null"))

        val status = response.status
        if (status == 200) {
            response.result?.takeIf { JsonObjectUtils.isValidJsonObject(it) }?.let {
                // The token is cleared only when the body is a JSON object whose status field is
                // 0. Any other 200 body is returned with the token still stored.
                if (JsonObjectWrapper(it).getInt("status") == 0) {
                    AppSettings.removeAccessToken()
                }
            }
        } else if (isAuthErrorStatus(status)) {
            // Other non-200 statuses fall through and are returned unchanged.
            return buildErrorResponse(requestId = response.result, customErrorMessage = null, status = status)
        }

        return response
    }

    /**
     * Revokes the current refresh token.
     *
     * @return [CloudResponse] of the revocation request.
     */
    suspend fun revokeRefreshToken(): CloudResponse {
        val data = JsonObjectWrapper().apply {
            putString("token", AppSettings.refreshToken)
        }
        val cloudCommunication = SharedCloudComm()
        val response = cloudCommunication.sendPayload("/connect/auth/v1/revoke", data)
            ?: return CloudResponse(error = CloudError(-107, "Response is null"))

        val status = response.status
        if (status == 200) {
            response.result?.takeIf { JsonObjectUtils.isValidJsonObject(it) }?.let {
                if (JsonObjectWrapper(it).getInt("status") == 0) {
                    // Mirrors revokeAccessToken, but clears the refresh token when the body's
                    // status field is 0.
                    AppSettings.removeRefreshToken()
                }
            }
        } else if (isAuthErrorStatus(status)) {
            return buildErrorResponse(requestId = response.result, customErrorMessage = null, status = status)
        }

        return response
    }

    /**
     * Revokes both the access and the refresh token and clears the cloud cache.
     *
     * @return the [CloudResponse] of the first or last operation executed.
     */
    suspend fun revokeTokens(): CloudResponse {
        // The access token is revoked first. Any error stops the sequence, so the refresh token
        // stays stored.
        val response = revokeAccessToken()
        if (response.error != null) return response

        val response2 =  revokeRefreshToken()
        if (response2.error != null) return response2

        // The cache is cleared only when both revocations returned no error. A non-auth failure
        // that carries no error object also reaches this line.
        SharedCloudComm.clearCache()

        return response2
    }
}
