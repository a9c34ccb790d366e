/*
 * Small helpers for possibly-null values.
 */
package util

object ValueUtils {
    /**
     * The value, or the default when it is null.
     */
    @JvmStatic
    fun <T : Any> orDefault(value: T?, default: T): T = value ?: default
}
