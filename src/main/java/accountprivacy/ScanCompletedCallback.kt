/*
 * Functional callback that receives one Boolean when a scan completes.
 */
package accountprivacy

internal fun interface ScanCompletedCallback {
    fun onScanCompleted(newLeaksFound: Boolean)
}
