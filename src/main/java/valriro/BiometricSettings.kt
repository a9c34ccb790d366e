/*
 * Biometric lockouts reported by the prompt: temporary (too many attempts, error 7) and permanent
 * (error 9). While one is set, the lock screen does not start the prompt.
 */
package valriro

class BiometricSettings private constructor() {

    @Volatile
    var temporaryLockout = false
        private set

    @Volatile
    var permanentLockout = false
        private set

    fun setTemporaryLockout(value: Boolean) {
        temporaryLockout = value
    }

    fun setPermanentLockout(value: Boolean) {
        permanentLockout = value
    }

    val isLockedOut: Boolean
        get() = temporaryLockout || permanentLockout

    companion object {
        private val instance = BiometricSettings()

        @JvmStatic
        fun instance(): BiometricSettings = instance
    }
}
