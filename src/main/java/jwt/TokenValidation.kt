/*
 * Outcome of token validation: Valid, or Invalid carrying one failure cause.
 */
package jwt

sealed class TokenValidation {
    data object Valid: TokenValidation()
    data class Invalid(val cause: FailureCause): TokenValidation()

    enum class FailureCause {
        MALFORMED,
        EXPIRED,
        SIGNATURE,
    }
}
