/*
 * Carries the per-request session key that CryptoInterceptor reads from the request tag.
 */
package crypto.remote

data class CryptoParams internal constructor(
    internal val sessionSecretKey: ByteArray?
) {
    /**
     * Overridden so two instances compare by key content rather than array identity; a null key
     * equals only another null key.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CryptoParams

        if (sessionSecretKey != null) {
            if (other.sessionSecretKey == null) return false
            if (!sessionSecretKey.contentEquals(other.sessionSecretKey)) return false
        } else if (other.sessionSecretKey != null) return false

        return true
    }

    override fun hashCode(): Int {
        return sessionSecretKey?.contentHashCode() ?: 0
    }
}
