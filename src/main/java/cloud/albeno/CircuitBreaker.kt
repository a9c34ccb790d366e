/*
 * Process-wide circuit breaker for cloud calls, kept per service and method. Errors within a
 * short window open the circuit; while open, isServiceAlive answers false together with the last
 * (status, body) seen, and after a cool-down one call is let through (half open). A success closes it.
 */
package cloud.albeno

class CircuitBreaker private constructor() {

    private class Circuit {
        var state = CircuitState.CLOSED
        val errors = ArrayDeque<Long>()
        var openedAt = 0L
        var lastResponse: Pair<Int, String>? = null
    }

    private val circuits = HashMap<String, Circuit>()

    private fun circuit(service: String, method: String?) = circuits.getOrPut("$service/$method") { Circuit() }

    @Synchronized
    fun isServiceAlive(service: String, method: String?): ServiceAliveResponse {
        val c = circuit(service, method)
        if (c.state == CircuitState.OPEN && System.currentTimeMillis() - c.openedAt >= OPEN_MILLIS) {
            c.state = CircuitState.HALF_OPEN
            return ServiceAliveResponse(true, c.lastResponse)
        }
        return ServiceAliveResponse(c.state != CircuitState.OPEN, c.lastResponse)
    }

    @Synchronized
    fun addSuccessEvent(service: String, method: String?, time: Long) {
        val c = circuit(service, method)
        c.state = CircuitState.CLOSED
        c.errors.clear()
        c.lastResponse = null
    }

    @Synchronized
    fun addErrorEvent(service: String, method: String?, time: Long, body: String?, jsonRpcCode: Int?, httpStatus: Int?) {
        val c = circuit(service, method)
        c.lastResponse = (httpStatus ?: 200) to (body ?: "")
        c.errors.addLast(time)
        while (c.errors.isNotEmpty() && time - c.errors.first() > WINDOW_MILLIS) c.errors.removeFirst()
        if (c.state == CircuitState.HALF_OPEN || c.errors.size >= MAX_ERRORS) {
            c.state = CircuitState.OPEN
            c.openedAt = System.currentTimeMillis()
        }
    }

    companion object {
        private const val MAX_ERRORS = 5
        private const val WINDOW_MILLIS = 60_000L
        private const val OPEN_MILLIS = 60_000L

        @Volatile
        private var instance: CircuitBreaker? = null

        @JvmStatic
        fun init() {
            if (instance == null) synchronized(this) { if (instance == null) instance = CircuitBreaker() }
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun getInstance(): CircuitBreaker = instance ?: throw IllegalStateException("CircuitBreaker.init() was not called")
    }
}
