package cloud.albeno

/**
 * Result of a liveness probe against a remote service.
 *
 * @property isServiceAlive whether the service is considered alive.
 * @property lastResponse a `(statusCode, responseBody)` pair, or null.
 */
data class ServiceAliveResponse(val isServiceAlive: Boolean, val lastResponse: Pair<Int, String>?)
