/*
 * Events of the app lock SDK; EVT_APP_UNLOCK reports one unlock attempt on a locked app: whether
 * it succeeded, how, and the intruder photo when one was snapped.
 */
package com.lantavia.applock.sdk.commands

import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.PhotoDetails

object APP_LOCK {
    class EVT_APP_UNLOCK(
        val packageName: String,
        val status: Boolean,
        val photoDetails: PhotoDetails?,
        val unlockType: UnlockType
    ) : Events()
}
