/*
 * Collection helpers for Kotlin callers that need a typed empty list as a fallback value.
 */
package util

object CollectionUtils {
    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()
}
