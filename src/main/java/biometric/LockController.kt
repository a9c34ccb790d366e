/*
 * Drives the lock screen of one locked app: prepare readies it (clears the typed PIN, sets the
 * biometric prompt texts and starts the prompt when biometrics are on and not locked out),
 * submitPin checks a PIN. Each attempt is reported as APP_LOCK.EVT_APP_UNLOCK; a right PIN or an
 * accepted biometric sends SUCCESSFUL_UNLOCK to the engine. A wrong PIN with snap photo on leaves
 * the unlock type for PhotoTakenReceiver, which reports the attempt again with the photo.
 */
package biometric

import android.content.Context
import androidx.lifecycle.Observer
import app.resources.R
import applock.AppLockService
import applock.engine.ExtraKey
import applock.engine.LockState
import com.lantavia.applock.sdk.commands.UnlockType
import com.lantavia.applock.sdk.internal.PhotoTakenReceiver
import com.lantavia.evrovio.util.resolveAppNameByPackage
import valriro.BiometricSettings
import valriro.BiometricState
import valriro.PlatformCheck
import valriro.PromptInfoHolder

class LockController(context: Context, private val state: LockState) {

    private val appContext: Context = context.applicationContext

    /** The PIN typed so far on the lock screen. */
    val typed = StringBuilder()

    private val biometricStep = Observer<Int> { step ->
        if (step == 1 && state.viewState == LockState.ViewState.VISIBLE) {
            BiometricState.instance().step.value = 0
            onUnlocked(UnlockType.BIOMETRICS)
        }
    }

    init {
        BiometricState.instance().step.observeForever(biometricStep)
    }

    val lockedPackage: String?
        get() = state.lockedPackage

    fun appName(): String = lockedPackage?.let { resolveAppNameByPackage(appContext, it) } ?: ""

    fun prepare() {
        typed.setLength(0)
        val holder = PromptInfoHolder.instance
        holder.title = appContext.getString(R.string.applock_unlock_title, appName())
        holder.subtitle = ""
        holder.negativeButtonText = appContext.getString(R.string.applock_use_pin)
        if (AppLockService.useBiometrics() && !BiometricSettings.instance().isLockedOut) {
            BiometricState.instance().setAuthenticating(true)
        }
    }

    /** Checks [pin]; true when it unlocked the app. */
    fun submitPin(pin: String): Boolean {
        typed.setLength(0)
        if (AppLockService.checkPin(pin)) {
            onUnlocked(UnlockType.PIN)
            return true
        }
        if (AppLockService.snapPhotoEnabled()) {
            PhotoTakenReceiver.unlockType = UnlockType.PIN
        }
        PlatformCheck.onUnlockAttempt(lockedPackage, false, null, UnlockType.PIN)
        return false
    }

    private fun onUnlocked(type: UnlockType) {
        BiometricState.instance().setAuthenticating(false)
        PlatformCheck.onUnlockAttempt(lockedPackage, true, null, type)
        LockState.sendEvent(ExtraKey.EventType.SUCCESSFUL_UNLOCK, lockedPackage)
    }

    fun release() {
        BiometricState.instance().step.removeObserver(biometricStep)
    }
}
