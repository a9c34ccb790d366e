/*
 * String-array resource ids of extra detection patterns.
 */
package resources

object StringResources {
    @JvmField val PATTERNS_RES_ID = R.array.PATTERNS_RES_ID
    @JvmField val appAnomalyCredentialKeywords = R.array.appAnomalyCredentialKeywords
    @JvmField val appAnomalyDownloadCompletePrefixes = R.array.appAnomalyDownloadCompletePrefixes
}
