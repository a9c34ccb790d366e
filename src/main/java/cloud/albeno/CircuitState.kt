/*
 * Lists the three states a circuit breaker can be in.
 */
package cloud.albeno

/** States of a circuit breaker. */
enum class CircuitState {
    CLOSED,
    OPEN,
    HALF_OPEN
}
