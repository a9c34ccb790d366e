/*
 * Platform answers the lock engine asks for: whether the foreground app comes from the
 * accessibility service (when it runs) or from usage-stats polling, and the report of an unlock
 * attempt as APP_LOCK.EVT_APP_UNLOCK.
 */
package valriro

import android.content.Context
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.lantavia.applock.sdk.commands.APP_LOCK
import com.lantavia.applock.sdk.commands.UnlockType
import com.lantavia.evrovio.sdk.core.PhotoDetails
import events.EventDispatcher
import logging.Logger

object PlatformCheck {

    private const val TAG = "al-PlatformCheck"

    /** True while the accessibility service is connected. */
    @JvmStatic
    fun useAccessibility(): Boolean = BdAccessibilityService.getInstance() != null

    /** True when the accessibility service is switched on in the settings. */
    @JvmStatic
    fun isAiBridgeEnabled(context: Context): Boolean = BdAccessibilityService.isAccessibilitySettingsOn(context)

    @JvmStatic
    fun logShowDecision(shouldShow: Boolean, engine: String) {
        Logger.d(TAG, "$engine: show lock = $shouldShow")
    }

    /** Reports one unlock attempt on [packageName]; [details] is the intruder photo, if any. */
    @JvmStatic
    fun onUnlockAttempt(packageName: String?, status: Boolean, details: PhotoDetails?, unlockType: UnlockType) {
        EventDispatcher.dispatchEvent(APP_LOCK.EVT_APP_UNLOCK(packageName ?: "", status, details, unlockType))
    }

    /** A failed attempt whose intruder photo has been taken. */
    @JvmStatic
    fun onPhotoTaken(packageName: String?, status: Boolean, details: PhotoDetails?, unlockType: UnlockType) {
        onUnlockAttempt(packageName, status, details, unlockType)
    }
}
