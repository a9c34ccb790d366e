/*
 * Common contract for values identified by a single string.
 */
package naming

interface Named {
    val value: String
}
