/*
 * The anti-theft events: an alarm asked for by a remote command (its message and whether the alert
 * sound plays), and a failed device unlock with the failed-attempt count and the photo snapped.
 */
package com.lantavia.antitheft.sdk.commands

import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.PhotoDetails

class ANTITHEFT {
    class EVT_ALARM_RECEIVED(val message: String?, val playSound: Boolean) : Events()

    class EVT_DEVICE_UNLOCK_FAILED(val failedAttempts: Int, val photoDetails: PhotoDetails) : Events()
}
