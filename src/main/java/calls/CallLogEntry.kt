/*
 * Holds one call log record: number, type code, duration in seconds, and date.
 */
package calls

internal data class CallLogEntry(
    val phoneNumber: PhoneNumber,
    val type: Int,
    val durationSeconds: Long,
    val date: Long,
)
