/*
 * Pairs a method-call argument key with the hints that locate its target fields.
 */
package autofill5

internal data class FieldFillMetadata(
    val name: String,
    val hints: List<String>,
)
