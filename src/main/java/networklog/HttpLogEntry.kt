/*
 * One HTTP exchange as the logging interceptor copied it: when it was sent, the request, the
 * response and how long it took, and the TLS version and cipher suite of the connection.
 */
package networklog

data class HttpLogEntry(
    val sentAtMillis: Long,
    val url: String,
    val method: String,
    val requestHeaders: Map<String, List<String>>,
    val requestBody: String?,
    val formattedRequestBody: String?,
    val status: Int,
    val responseBody: String,
    val durationMillis: Long,
    val tlsVersion: String,
    val cipherSuite: String,
)
