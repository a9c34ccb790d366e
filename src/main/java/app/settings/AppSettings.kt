/*
 * Exposes typed application settings over two key-value stores: general values such as the server
 * URL, client UUID, JWT key cache, dispatch data and flags go to one store, while tokens and
 * connection URLs go to a second one. Each property reads its key from the store on every access
 * and falls back to a default when the key is absent, so nothing except cacheTtl is held in the
 * object itself. Lists and maps are kept as JSON strings through kotlinx.serialization. Some keys
 * are shared: server_environment and server_url are written together and read by several
 * properties, and setting the access token may also update the stored expiry time.
 */
package app.settings

import jwt.CachedJwtKeys
import jwt.JwtToken
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import net.jalvovia.getStore
import net.jalvovia.getStoreInstance
import net.jalvovia.removeFromContainer

/**
 * Central access point for application settings backed by [KeyValueStore].
 */
object AppSettings {

    private val store: KeyValueStore = getStore()

    // Tokens and connection URLs are kept in a separate store
    private val secureStore: KeyValueStore = getStoreInstance()

    /**
     * Held in memory only, unlike the other properties, so it returns to 60 on every process
     * start.
     */
    var cacheTtl: Long = 60L

    /**
     * Falls back to the built-in default URL when no server_url is stored; the serverEnvironment
     * setter is what writes this key.
     */
    val serverUrl: String
        get() {
            val v = store.get("server_url")
            if (v != null) {
                return v
            } else {
                return "https://nimbus.lantavia.net"
            }
        }

    // Generated on first access and persisted afterwards
    val clientUuid: String
        get() {
            // A UUID is generated only when the key is missing or empty, and the result is then
            // re-read from the store, so a store that ignores the write yields an empty string.
            var uuid = store.get("client_uuid")
            if (uuid == null || uuid!!.isEmpty()) {
                uuid = latte.generator.UUID7.generate().toString()
                store.put("client_uuid", uuid)
            }
            return store.get("client_uuid") ?: ""
        }

    // Cache for JWT public keys
    var keysCache: Map<String, CachedJwtKeys>
        get() {
            // A missing key or any decode failure yields an empty map, so unreadable cache data is
            // treated the same as no cache.
            val data = store.get("jwt.keys_cache") ?: return emptyMap()
            try {
                return Json.decodeFromString(MapSerializer(String.serializer(), CachedJwtKeys.serializer()), data)
            } catch (e: Exception) {
                return emptyMap()
            }
        }
        set(cache) {
            // Replaces the whole stored map, so changing one entry means reading the map,
            // modifying it and writing it back.
            val data = Json.encodeToString(MapSerializer(String.serializer(), CachedJwtKeys.serializer()), cache)
            store.put("jwt.keys_cache", data)
        }

    /**
     * Connection URLs live in secureStore and read as an empty string when unset.
     */
    var connectUrl: String
        get() {
            val v = secureStore.get("jwt.connect_url")
            return if (v != null) v else ""
        }
        set(url) {
            secureStore.put("jwt.connect_url", url)
        }

    var gpnUrl: String
        get() = secureStore.get("jwt.gpn_url") ?: ""
        set(url) {
            secureStore.put("jwt.gpn_url", url)
        }

    var strongDnsUrl: String
        get() = secureStore.get("jwt.strongdns_url") ?: ""
        set(url) {
            secureStore.put("jwt.strongdns_url", url)
        }

    var refreshEndpoint: String
        get() = store.get("jwt.refresh_endpoint") ?: "/connect/auth/v1/tokens"
        set(endpoint) {
            store.put("jwt.refresh_endpoint", endpoint)
        }

    /**
     * Returns 0 when no expiry has been stored; the accessToken setter writes it when a token
     * parses.
     */
    var jwtExpirationTime: Long
        get() = store.getLong("jwt.expiration_time", 0L)
        set(time) {
            store.putLong("jwt.expiration_time", time)
        }

    var accessToken: String
        get() = secureStore.get("jwt.access_token") ?: ""
        set(token) {
            // The token is stored before parsing, so it is kept even if parse() fails, and in that
            // case jwtExpirationTime keeps its previous value.
            secureStore.put("jwt.access_token", token)
            // Parse expiry logic if it's a JWT
             val tokenObj = JwtToken.create(token, JwtToken.TokenType.ACCESS)
             if (tokenObj.parse()) {
                 jwtExpirationTime = tokenObj.getExpiry()
             }
        }

    /**
     * True for any non-empty stored token; the expiry time is not consulted here.
     */
    val hasAccessToken: Boolean
        get() = accessToken.length > 0

    fun clearAccessToken() {
        // Goes through HttpSupport.clearEntry, whereas removeAccessToken deletes the key directly,
        // after which the getter returns an empty string.
        removeFromContainer(secureStore, "jwt.access_token")
    }

    fun removeAccessToken() {
        secureStore.remove("jwt.access_token")
    }

    var refreshToken: String
        get() = secureStore.get("jwt.refresh_token") ?: ""
        set(token) {
            secureStore.put("jwt.refresh_token", token)
        }

    fun clearRefreshToken() {
        removeFromContainer(secureStore, "jwt.refresh_token")
    }

    fun removeRefreshToken() {
        secureStore.remove("jwt.refresh_token")
    }

    var isJwtEnabled: Boolean
        get() = store.getBoolean("jwt.enable_status", false)
        set(isEnabled) {
            store.putBoolean("jwt.enable_status", isEnabled)
        }

    val dispatchList: List<String>
        get() {
            // An absent key decodes as an empty list; unlike keysCache, malformed JSON is not
            // caught here, so the decode exception reaches the caller.
            val jsonStr = store.get("dispatch_list") ?: "[]"
            return Json.decodeFromString(ListSerializer(String.serializer()), jsonStr)
        }

    fun setDispatchList(list: List<String>) {
        val jsonStr = Json.encodeToString(ListSerializer(String.serializer()), list)
        store.put("dispatch_list", jsonStr)
    }

    val lastEnvironmentName: String?
        get() {
            // The contains check lets a name that was never set come back as null instead of going
            // through get.
            if (!store.contains("shared_kmp_dispatch_last_environment_name")) {
                return null
            }
            return store.get("shared_kmp_dispatch_last_environment_name")
        }

    fun setLastEnvironmentName(name: String) {
        store.put("shared_kmp_dispatch_last_environment_name", name)
    }

    var dispatchLastRefreshTime: Long
        get() = store.getLong("dispatch_last_refresh_time", 0L)
        set(time) {
            store.putLong("dispatch_last_refresh_time", time)
        }

    var dispatchBenchmarkInterval: Int
        get() = store.getInt("dispatch_benchmark_interval", 3600)
        set(interval) {
            store.putInt("dispatch_benchmark_interval", interval)
        }

    val environmentType: Environment
        get() {
            // A missing key falls back to PRODUCTION; valueOf throws IllegalArgumentException if
            // the stored name matches no Environment constant.
            val envName = store.get("server_environment") ?: Environment.PRODUCTION.name
            return Environment.valueOf(envName)
        }

    var serverEnvironment: ServerEnvironment
        get() {
            // Reads the same keys with the same defaults as environmentType and serverUrl, so all
            // three agree on what is stored.
            val envStr = store.get("server_environment") ?: Environment.PRODUCTION.name
            val url = store.get("server_url") ?: "https://nimbus.lantavia.net"
            return ServerEnvironment(Environment.valueOf(envStr), url)
        }
        set(env) {
            // The two puts are separate writes, and each one replaces its key independently.
            store.put("server_environment", env.environment.name)
            store.put("server_url", env.url)
        }

    var isDebugMode: Boolean
        get() = store.getBoolean("debug_mode", false)
        set(isDebug) {
            store.putBoolean("debug_mode", isDebug)
        }

}
