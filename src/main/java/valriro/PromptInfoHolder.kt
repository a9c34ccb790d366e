/*
 * The texts of the next biometric prompt, set by the lock screen for the app being unlocked.
 */
package valriro

import androidx.biometric.BiometricPrompt

class PromptInfoHolder private constructor() {

    var title: CharSequence = ""
    var subtitle: CharSequence = ""
    var negativeButtonText: CharSequence = ""

    fun buildPromptInfo(): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(negativeButtonText)
            .build()

    companion object {
        val instance = PromptInfoHolder()
    }
}
