package credentials

/**
 * Tells whether credential access is currently locked.
 */
interface FlagProvider {
    /**
     * Returns `true` when credential access must be blocked.
     */
    suspend fun isLocked(): Boolean
}
