/*
 * Shared biometric unlock state: whether the prompt should be authenticating (BiometricFragment
 * observes it) and the step the last attempt reached (1 succeeded, 3 rejected).
 */
package valriro

import androidx.lifecycle.MutableLiveData

class BiometricState private constructor() {

    private val authenticating = MutableLiveData(false)
    val step = MutableLiveData(0)

    fun getAuthenticating(): MutableLiveData<Boolean> = authenticating

    fun setAuthenticating(value: Boolean) {
        authenticating.postValue(value)
    }

    fun setStep(value: Int) {
        step.postValue(value)
    }

    companion object {
        private val instance = BiometricState()

        @JvmStatic
        fun instance(): BiometricState = instance
    }
}
