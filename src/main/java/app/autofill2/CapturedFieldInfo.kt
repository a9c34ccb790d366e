/*
 * Immutable pair of a field's type string and its captured data.
 */
package app.autofill2

data class CapturedFieldInfo(
    val type: String,
    val data: String
)
