/*
 * Names the three ECDSA JWS algorithms, each carrying its string identifier.
 */
package jwt

/**
 * Supported EC algorithms for ES256, ES384, ES512.
 */
enum class EcAlgorithm(val value: String) {
    ES256("ES256"),
    ES384("ES384"),
    ES512("ES512"),
}
