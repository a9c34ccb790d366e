/*
 * Shows a biometric prompt that is driven by a shared authenticating flag. The view observes that
 * flag: it starts authentication when the flag turns true and cancels it when the flag turns
 * false. The prompt is built once, with a main-thread executor and an AuthCallback. The callback
 * writes results back to the same shared state and to the lockout settings: errors clear the flag,
 * while success and rejected attempts only set a step value.
 */
package biometric

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.resources.R
import valriro.BiometricSettings
import valriro.BiometricState
import valriro.PromptInfoHolder

class BiometricFragment : Fragment() {

    companion object {

        /**
         * Observer body for the authenticating flag; it lives in the companion, so it reaches the
         * fragment only through the instance passed in.
         */
        private fun onPromptToggled(
            fragment: BiometricFragment,
            authenticate: Boolean
        ) {
            if (authenticate) {
                fragment.startAuthentication(fragment.requireContext())
            } else {
                fragment.prompt?.cancelAuthentication()
            }
        }
    }

    /**
     * Null when createPrompt got a null context, in which case both starting and cancelling do
     * nothing.
     */
    private var prompt: BiometricPrompt? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prompt = createPrompt(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_biometric, container, false)
    }

    /**
     * Clears the shared authenticating flag before super.V0(), so the flag does not stay true past
     * this point.
     */
    override fun onDestroy() {
        BiometricState.instance().setAuthenticating(false)
        super.onDestroy()
    }

    private fun createPrompt(context: Context?): BiometricPrompt? {
        if (context == null) {
            return null
        }

        // Callbacks from the prompt run on the main thread through this executor.
        val executor = ContextCompat.getMainExecutor(context)
        val callback = AuthCallback()

        return BiometricPrompt(this, executor, callback)
    }

    private fun startAuthentication(context: Context?) {
        if (context == null) {
            return
        }
        // Prompt info is rebuilt on every start, so whatever PromptInfoHolder holds at that moment
        // applies to the next prompt.
        val promptInfo = PromptInfoHolder.instance.buildPromptInfo()
        prompt?.authenticate(promptInfo)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Runs a fragment transaction on this fragment before the new configuration is applied.
        this.activity
            ?.supportFragmentManager
            ?.beginTransaction()
            ?.remove(this)
            ?.commit()
        super.onConfigurationChanged(newConfig)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val authentication = BiometricState.instance().getAuthenticating()
        // Bound to the view lifecycle, so toggles are handled only while the view exists.
        authentication.observe(viewLifecycleOwner) { b: Boolean -> onPromptToggled(this, b) }
    }

    class AuthCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            // Code 7 sets the temporary lockout flag and code 9 the permanent one; any other code
            // only ends authenticating below.
            if (errorCode == 7) {
                BiometricSettings.instance().setTemporaryLockout(true)
            } else if (errorCode == 9) {
                BiometricSettings.instance().setPermanentLockout(true)
            }

            BiometricState.instance().setAuthenticating(false)
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            BiometricState.instance().setStep(1)
        }

        /**
         * A rejected attempt sets step 3 but leaves the authenticating flag as it is.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            BiometricState.instance().setStep(3)
        }
    }
}
