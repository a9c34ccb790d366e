/*
 * The data of a failed unlock attempt notification: the app, whether an intruder photo was taken
 * and how the unlock was tried.
 */
package com.lantavia.evrovio.applock.internal.model.notifications

import com.lantavia.applock.sdk.commands.UnlockType

data class AppLockUnlockAttemptNotificationPayload(
    val packageName: String,
    val hasIntruderSelfie: Boolean,
    val unlockType: UnlockType
)
