/*
 * Failures that anti-theft commands report through the shared EvroVioError base.
 */
package com.lantavia.antitheft.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

sealed class AntiTheftError : EvroVioError() {
    /** enableDeviceAdmin needs an activity to show the system's device admin screen. */
    object NoActivity : AntiTheftError()

    /** The device admin is not active, so lock and wipe cannot run. */
    object DeviceAdminNotActive : AntiTheftError()

    /** An empty file name was given. */
    object InvalidFileName : AntiTheftError()

    /** No saved photo has the given name. */
    object PhotoNotFound : AntiTheftError()

    /** The alert sound could not be played. */
    object SoundNotPlayed : AntiTheftError()
}
