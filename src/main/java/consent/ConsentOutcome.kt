/*
 * Lists the nine results a submission attempt can report, each with a fixed integer code.
 */
package consent

/** The result of one submission attempt, with its numeric code. */
internal enum class ConsentOutcome(val code: Int) {
    SUBMITTED(0),
    ASKED(1),
    DENIED(2),
    DEFERRED(3),
    TIMEOUT(4),
    LATE(5),
    NO_HANDLER(6),
    RATE_LIMITED(7),
    INELIGIBLE(8),
}
