/*
 * Functional callback that hands a single integer result code back to its caller.
 */
package accountprivacy

internal fun interface ResultCallback {
    fun onResult(result: Int)
}
