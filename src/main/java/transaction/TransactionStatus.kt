/*
 * Outcome of one DNS transaction as the tunnel reports it in a DNS summary.
 */
package transaction

enum class TransactionStatus {
    START,
    COMPLETE,
    SEND_FAIL,
    NO_RESPONSE,
    BAD_QUERY,
    BAD_RESPONSE,
    INTERNAL_ERROR
}
