/*
 * Turns a local "photo taken" broadcast into an antitheft unlock-failed event. The receiver
 * registers itself through LocalBroadcastManager with the EvroVioProvider context. On each matching
 * broadcast it parses the JSON in the "photo_details" extra into a PhotoDetails. If the antitheft
 * snap-photo screen is enabled, it dispatches that PhotoDetails with the tracker's current
 * failed-attempt count.
 */
package com.lantavia.antitheft.sdk.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bd.android.shared.sphoto.SPhotoManager
import com.lantavia.antitheft.sdk.commands.ANTITHEFT
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.PhotoDetails
import events.EventDispatcher
import logging.Logger
import manager.DeviceAdminTracker
import org.json.JSONObject
import java.io.File

class PhotoTakenReceiver : BroadcastReceiver() {
    private val tag = "PhotoTakenReceiver_AntiTheft"
    /**
     * Tracks registration so that register and unregister can each be called repeatedly without
     * adding or removing the receiver twice.
     */
    private var registered = false

    fun register() {
        if (registered) {
            return
        }

        val intentFilter = IntentFilter("com.lantavia.antitheft.sdk.PHOTO_TAKEN")
        LocalBroadcastManager.getInstance(EvroVioProvider.context).registerReceiver(this, intentFilter)
        registered = true
    }

    fun unregister() {
        if (!registered) {
            return
        }

        LocalBroadcastManager.getInstance(EvroVioProvider.context).unregisterReceiver(this)
        registered = false
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: run {
            Logger.d(tag, "PhotoTakenReceiver onReceive: intent is null")
            return
        }

        // Any other action, or a missing one, falls through to the log in the else branch and
        // dispatches nothing.
        if (intent.action != null && intent.action == "com.lantavia.antitheft.sdk.PHOTO_TAKEN") {
            intent.extras ?: run {
                Logger.d(tag, "PhotoTakenReceiver onReceive: extras are null")
                return
            }

            val details = intent.extras?.getString("photo_details") ?: run {
                Logger.d(tag, "PhotoTakenReceiver onReceive: details are null")
                return
            }
            // org.json throws JSONException on malformed details or a missing key, and that
            // exception is not caught here.
            val value = JSONObject(details)
            Logger.d(tag, "PhotoTakenReceiver onReceive details: $value")
            val fileName = value.getString("file_name")
            val filePath = value.getString("file")
            val file = File(filePath)
            // The time arrives as a string and must parse as a Long, or toLong throws
            // NumberFormatException.
            val time = value.getString("time").toLong()

            // The last two PhotoDetails arguments are always passed as null from this receiver.
            val photoDetails = PhotoDetails(
                fileName,
                file,
                time,
                null,
                null
            )

            // The photo is parsed before this check, so a disabled screen still costs the parse
            // but sends no event.
            if (SPhotoManager.getInstance().isEnabled(SPhotoManager.Screen.ANTITHEFT)) {
                val failedAttempts = DeviceAdminTracker.failedAttempts()
                EventDispatcher.dispatchEvent(
                    ANTITHEFT.EVT_DEVICE_UNLOCK_FAILED(
                        failedAttempts,
                        photoDetails
                    )
                )
            }
        } else {
            Logger.d(tag, "PhotoTakenReceiver onReceive: action is null or not matching")
        }
    }
}
