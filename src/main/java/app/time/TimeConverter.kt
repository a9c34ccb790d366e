/*
 * Converts a Duration to fractional milliseconds.
 */
package app.time

import kotlin.time.Duration

/**
 * Returns this duration in milliseconds as a Double.
 *
 * @return Double representing the duration in milliseconds, with its fractional part.
 */
fun Duration.inMs(): Double {
    // Nanoseconds are truncated first: 1234567 ns gives 1234 µs, then 1.234.
    return inWholeMicroseconds / 1000.0
}
