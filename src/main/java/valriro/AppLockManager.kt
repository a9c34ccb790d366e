/*
 * Holds the lock state of the running polling service, so a successful unlock reported while the
 * accessibility service drives the engine puts the lock screen back to NOT_SHOWN.
 */
package valriro

import applock.engine.LockState
import logging.Logger

class AppLockManager private constructor() {

    @Volatile
    var state: LockState? = null

    fun onUnlockSucceeded() {
        state?.setViewState(LockState.ViewState.NOT_SHOWN)
        Logger.d("al-AppLockManager", "Successful unlock, going to NOT_SHOWN")
    }

    companion object {
        private val instance = AppLockManager()

        @JvmStatic
        fun getInstance(): AppLockManager = instance
    }
}
