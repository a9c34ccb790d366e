/*
 * Sets up the networking layer and its helpers. createHttpClient builds a Ktor client on OkHttp
 * with fixed timeouts, system DNS and a bounded connection pool. When logging is on at build time,
 * the client also gets an interceptor that copies each request and response body into an
 * HttpLogEntry for LoggingProxy. The other functions read the shared key-value store and build a
 * user-agent string. initSdk initializes the store and then passes the client id and user agent to
 * SharedCloudComm. verifyToken gates JWT signature checks on the SDK level.
 */
package net.jalvovia

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.belrero.LogFormatter
import app.belrero.SharedCloudComm
import app.settings.KeyValueStore
import app.settings.SharedPrefsStore
import app.util.SdkInfo
import okio.FileSystem
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import jwt.JwtKey
import jwt.JwtToken
import jwt2.JwtSignatureValidator
import networklog.HttpLogEntry
import networklog.LoggingProxy
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import java.net.InetAddress
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.InvalidParameterSpecException
import java.util.concurrent.TimeUnit

val clientEngine: FileSystem = FileSystem.SYSTEM

/**
 * Creates a Ktor HTTP client on the OkHttp engine with the application's default settings
 */
fun createHttpClient(): HttpClient =
    HttpClient(OkHttp) {
        // All three limits are 30 000 ms; the request timeout bounds the whole call, so a slow
        // transfer is cut off at 30 s even if each read stays under the socket limit.
        install(HttpTimeout) {
            connectTimeoutMillis = 30_000
            socketTimeoutMillis = 30_000
            requestTimeoutMillis = 30_000
        }
        engine {
            config {
                // Resolve hostnames through the system resolver
                dns { hostname -> InetAddress.getAllByName(hostname).toList() }
                // Keeps at most 5 idle connections and evicts any connection that has been idle
                // for more than 30 seconds.
                connectionPool(ConnectionPool(5, 30L, TimeUnit.SECONDS))
                retryOnConnectionFailure(true)
                // Evaluated once per client creation, so turning logging on or off later does not
                // change a client that already exists.
                if (LoggingProxy.isLoggingEnabled()) {
                    addInterceptor(TunnelState_Interceptor())
                }
            }
        }
    }

/**
 * Returns the same singleton as getStoreInstance.
 */
fun getStore(): KeyValueStore = SharedPrefsStore.getInstance()

/**
 * The nullable result is passed through unchanged, so callers must handle a missing redirect URL.
 */
fun getRedirectUrl(): String? = getStore().get("redirect_url")

fun removeFromContainer(
    container: KeyValueStore,
    key: String,
) {
    container.remove(key)
}

/**
 * Produces "package/version (Android release;model/build id)". For example, package a.b at version
 * 2.3 on release 14 gives "a.b/2.3 (Android 14;<model>/<id>)".
 */
fun userAgent(context: Context): String {
    var versionName: String? = "1.0_default_version"
    // If the package lookup throws NameNotFoundException, the placeholder version name stays in
    // the string.
    try {
        versionName =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        // Keep the default version name
    }
    val osVersion = "Android ${Build.VERSION.RELEASE}"
    return "${context.packageName}/$versionName ($osVersion;${Build.MODEL}/${Build.ID})"
}

/**
 * Reads both the request and response bodies fully into memory so they can be logged, then hands
 * the call on with bodies that can still be read.
 */
private class TunnelState_Interceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val body = request.body

        val logBody =
            if (body != null) {
                val okioBuffer = Buffer()
                // Writing the body into the buffer consumes it. The request is therefore rebuilt
                // with a body made from the read text and the original content type before it is
                // sent.
                body.writeTo(okioBuffer)
                val logBody = okioBuffer.readUtf8()
                val restoreBody = logBody.toRequestBody(body.contentType())
                val tunnelStateRequestBuilder = request.newBuilder()
                request = tunnelStateRequestBuilder.method(request.method, restoreBody).build()
                logBody
            } else {
                null
            }
        // proceed must come after the rebuild so the network receives the restored body rather
        // than the consumed one.
        val response: Response = chain.proceed(request)

        val handshake = response.handshake
        // The handshake is null for plain HTTP. In that case these become null and the log entry
        // gets the fallback strings.
        val tlsVersion by lazy { handshake?.tlsVersion }
        val cipherSuite by lazy { handshake?.cipherSuite }

        // Request
        val urlString = request.url.toString()
        val method = request.method

        val reqHeaders = request.headers.toMultimap()

        // Response
        val status = response.code

        val responseBody = response.body
        val contentType = responseBody.contentType()
        // bytes() reads and closes the original body. The response returned to the caller is
        // therefore newResponse, rebuilt from the same bytes.
        val bodyBytes = responseBody.bytes()
        // Falls back to UTF-8 when the response has no Content-Type or no charset parameter.
        val bodyCharset: Charset =
            contentType?.charset() ?: StandardCharsets.UTF_8
        val logResponse = String(bodyBytes, bodyCharset)
        val newResponse = response.newBuilder().body(bodyBytes.toResponseBody(contentType)).build()
        val formattedBody = LogFormatter.formatBody(logBody)
        // Duration is received minus sent time; for example, 1 500 − 1 200 gives 300 ms.
        val logEntry =
            HttpLogEntry(
                newResponse.sentRequestAtMillis,
                urlString,
                method,
                reqHeaders,
                logBody,
                formattedBody,
                status,
                logResponse,
                newResponse.receivedResponseAtMillis - newResponse.sentRequestAtMillis,
                tlsVersion?.toString() ?: "Could not get TLS version",
                cipherSuite?.toString() ?: "Could not get CipherSuite version",
            )
        LoggingProxy.log(logEntry)
        return newResponse
    }
}

fun getStoreInstance(): KeyValueStore {
    return SharedPrefsStore.getInstance()
}

fun initSdk(
    context: Context,
    clientId: String,
) {
    // The store is initialized before the client info is registered.
    SharedPrefsStore.getInstance().init(context)
    SharedCloudComm.initialize(clientId, userAgent(context))
}

/**
 * SDK levels below 26 always return false without running validation; for example, 25 gives false
 * and 26 delegates to the validator, whose exceptions propagate.
 */
@Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class, InvalidParameterSpecException::class)
fun verifyToken(
    jwtToken: JwtToken,
    key: JwtKey,
): Boolean = if (SdkInfo.getSdkVersion() < Build.VERSION_CODES.O) {
    // Tokens cannot be verified on unsupported OS versions, so they are rejected
    false
} else {
    JwtSignatureValidator.verifyToken(jwtToken, key)
}
