/*
 * Immutable pair of a feature type and its key-value payload.
 */
package autofill.parsed

data class FeatureData(
    val type: String?,
    val data: Map<String, Any>,
)
