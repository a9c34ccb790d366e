/*
 * Network logging, switched at build time and off as built. When on, the HTTP client gets the
 * logging interceptor, and each exchange it copies is written to the log.
 */
package networklog

import logging.Logger

object LoggingProxy {
    private const val TAG = "NetworkLog"
    private const val LOGGING_ENABLED = false

    fun isLoggingEnabled(): Boolean = LOGGING_ENABLED

    fun log(entry: HttpLogEntry) {
        Logger.d(
            TAG,
            "${entry.method} ${entry.url} -> ${entry.status} in ${entry.durationMillis} ms " +
                "(${entry.tlsVersion}, ${entry.cipherSuite})\nheaders: ${entry.requestHeaders}\n" +
                "request: ${entry.formattedRequestBody ?: entry.requestBody}\nresponse: ${entry.responseBody}"
        )
    }
}
