/*
 * Fetches and caches JSON Web Key sets per URL, and stores tokens into AppSettings by type once
 * they validate. The key URL comes from the configured server for dispatch, or from an issuer that
 * matches that server. getKeys resolves the URL with buildJwksUrl and checks AppSettings.keysCache
 * through isCacheFresh under a mutex, sending a request and decoding it with parseKeys only on a
 * miss. handleToken runs separately: it calls the token's own validate and saves access or refresh
 * tokens when valid.
 */
package jwt

import app.belrero.SharedCloudComm
import app.settings.AppSettings
import app.settings.Environment
import app.util.AppLogger
import app.util.logIfEmpty
import cloud.sydalor.CloudResponse
import json.JsonObjectWrapper
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

object JwtTokenManager {

    /**
     * Serializes getKeys, so concurrent callers read the cache entry written by the first fetch
     * instead of each sending its own request.
     */
    private val mutex = Mutex()

    /**
     * Returns an empty list when no URL can be built, the response carries an error or the result
     * is null. Keys are cached only when the list is non-empty, so an empty response is fetched
     * again on the next call.
     */
    suspend fun getKeys(isDispatch: Boolean, iss: String?): List<JwtKey> {
        val jwksUrl = buildJwksUrl(isDispatch, iss)
        if (jwksUrl.isNullOrEmpty()) {
            AppLogger.error("JwtTokenManager", "Invalid URL for getting keys")
            return emptyList()
        }

        mutex.withLock {
            val now = Clock.System.now().epochSeconds
            val keysCache = AppSettings.keysCache
            val cached = keysCache[jwksUrl]
            // A cached entry is used only if it holds keys and is under ten days old: fetched at
            // 1000 and now 864999 it is used, at now 865000 it is refetched.
            if (cached != null && cached.keys.isNotEmpty() && isCacheFresh(cached.fetchedAtSeconds, now)) {
                AppLogger.info(
                    "JwtTokenManager",
                    "getKeys: using cached keys for $jwksUrl (age=${now - cached.fetchedAtSeconds}s)",
                )
                return cached.keys
            }

            val httpClient = SharedCloudComm()
            val emptyPayload = mapOf<String, String>()
            val response: CloudResponse = httpClient.sendRequest(jwksUrl, emptyPayload, true, null)
            if (response.error != null) {
                AppLogger.error("JwtTokenManager", "getKeys: Error getting keys: ${response.error}")
                return emptyList()
            }

            val keys = parseKeys(response.result ?: return emptyList())
            if (keys.isNotEmpty()) {
                // Assigns a whole new map with this URL's entry added or replaced back to the
                // setting, rather than mutating the existing map.
                AppSettings.keysCache = keysCache +
                    (jwksUrl to CachedJwtKeys(keys = keys, fetchedAtSeconds = now))
                AppLogger.info("JwtTokenManager", "getKeys: fetched and cached ${keys.size} keys for $jwksUrl")
            }
            return keys
        }
    }

    fun buildJwksUrl(isDispatch: Boolean, iss: String?): String? {
        val base = when {
            isDispatch -> serverBase().logIfEmpty("JwtTokenManager", "Server URL is empty")

            else -> iss?.takeIf { isTrustedIssuer(it) }
        }.orEmpty()

        if (base.isEmpty()) return null
        return buildString {
            append(base)
            // Adds a slash only when it is missing, so base and base/ give the same URL.
            if (!base.endsWith("/")) append("/")
            if (isDispatch) {
                append("connect/dcr/.well-known/jwks.json")
            } else {
                append("jwks.json")
            }
        }
    }

    /** The configured server; in BETA a blank one falls back to the staging server. */
    private fun serverBase(): String =
        if (AppSettings.environmentType == Environment.BETA) {
            AppSettings.serverUrl.ifBlank { "https://staging-api.example" }
        } else {
            AppSettings.serverUrl
        }

    private fun isTrustedIssuer(iss: String): Boolean {
        val server = serverBase().trimEnd('/')
        if (server.isEmpty()) return false
        val issuer = iss.trimEnd('/')
        return issuer == server || issuer.startsWith("$server/")
    }

    /**
     * Returns the validation result unchanged; settings are written only in the Valid branch.
     */
    suspend fun handleToken(jwtToken: JwtToken): TokenValidation {
        val validation = jwtToken.validate()
        when (validation) {
            is TokenValidation.Invalid -> {
                AppLogger.error(
                    "JwtTokenManager",
                    "Token type: ${jwtToken.type} is invalid! cause=${validation.cause}",
                )
            }

            TokenValidation.Valid -> {
                when (jwtToken.type) {
                    JwtToken.TokenType.ACCESS -> {
                        AppSettings.accessToken = jwtToken.token
                        // Only access tokens get applyConfig; refresh tokens are just stored, and
                        // dispatch tokens are neither stored nor applied.
                        jwtToken.applyConfig()
                        AppLogger.info(
                            "JwtTokenManager",
                            "Token type: ${jwtToken.type} is valid. Update URLs and saved token.",
                        )
                    }

                    JwtToken.TokenType.REFRESH -> {
                        AppSettings.refreshToken = jwtToken.token
                        AppLogger.info(
                            "JwtTokenManager",
                            "Token type: ${jwtToken.type} is valid. Saved token.",
                        )
                    }

                    JwtToken.TokenType.DISPATCH -> {
                        AppLogger.info("JwtTokenManager", "Token type: ${jwtToken.type} is valid. Will use it!")
                    }
                }
            }
        }
        return validation
    }

    fun isCacheFresh(fetchedAtSeconds: Long, nowSeconds: Long): Boolean {
        // A fetch time of zero or less counts as never fetched. A negative age, from a clock
        // behind the fetch time, also counts as stale.
        if (fetchedAtSeconds <= 0) return false
        val age = nowSeconds - fetchedAtSeconds
        // Cached keys stay valid for 10 days
        return age in 0 until 864000L
    }

    /**
     * A missing keys array yields an empty list. Each element is turned back into text and decoded
     * as a JwtKey.
     */
    fun parseKeys(response: String): List<JwtKey> {
        val keys = mutableListOf<JwtKey>()
        val wrapper = JsonObjectWrapper(response)
        val keysArray = wrapper.getJsonArray("keys") ?: JsonArray(emptyList())

        for (keyJson in keysArray) {
            keys.add(Json.decodeFromString(JwtKey.serializer(), keyJson.toString()))
        }
        return keys
    }
}
