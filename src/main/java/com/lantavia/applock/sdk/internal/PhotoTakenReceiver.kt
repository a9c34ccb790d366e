/*
 * Listens for the PHOTO_TAKEN broadcast, rebuilds PhotoDetails from its JSON extra, and hands them
 * with the current unlock type to PlatformCheck.onPhotoTaken. The receiver is registered through
 * a_2.b(context) rather than through the Context, and the registered flag makes repeated register
 * and unregister calls harmless. unlockType must be set before a photo arrives.
 */
package com.lantavia.applock.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lantavia.applock.sdk.commands.UnlockType
import com.lantavia.evrovio.sdk.core.PhotoDetails
import logging.Logger
import org.json.JSONObject
import valriro.PlatformCheck
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File

object PhotoTakenReceiver: BroadcastReceiver() {
    private const val TAG = "PhotoTakenReceiver_AppLock"

    private var registered: Boolean = false

    /**
     * Shared state read on every broadcast; while it is null, photo events are parsed and logged
     * but never forwarded.
     */
    var unlockType: UnlockType? = null

    fun register(context: Context) {
        if(!registered) {
            val filter = IntentFilter("com.lantavia.applock.sdk.PHOTO_TAKEN")

            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
            registered = true
            Logger.debug(TAG, "PhotoTakenReceiver registered!")
        }
    }

    fun unregister(context: Context) {
        if(registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
            registered = false
            Logger.debug(TAG, "PhotoTakenReceiver unregistered!")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent == null) {
            Logger.debug(TAG, "PhotoTakenReceiver onReceive: intent is null")
            return
        }

        if (intent.action != null && intent.action == "com.lantavia.applock.sdk.PHOTO_TAKEN") {
            if(intent.extras == null) {
                Logger.debug(TAG, "PhotoTakenReceiver onReceive: extras are null")
                return
            }
            // The extra must hold a JSON object with the string keys file_name, file, app_name,
            // package_name and time, where time is a decimal number kept as a string.
            val jsonString = intent.extras!!.getString("photo_details")
            if(jsonString == null) {
                Logger.debug(TAG, "PhotoTakenReceiver onReceive: details are null")
                return
            } else {
                // JSONObject and getString throw JSONException on malformed text or a missing key,
                // and toLong throws NumberFormatException; none of these is caught here, so a bad
                // payload ends onReceive with an exception.
                val jsonDetails = JSONObject(jsonString)
                Logger.debug(TAG, "PhotoTakenReceiver onReceive details: $jsonDetails")
                val details = PhotoDetails(
                    fileName = jsonDetails.getString("file_name"),
                    file = File(jsonDetails.getString("file")),
                    appName = jsonDetails.getString("app_name"),
                    packageName = jsonDetails.getString("package_name"),
                    time = jsonDetails.getString("time").toLong()
                )
                unlockType?.let {
                    PlatformCheck.onPhotoTaken(
                        details.packageName,
                        false,
                        details,
                        it
                    )
                }
            }
        } else {
            Logger.debug(TAG, "PhotoTakenReceiver onReceive: action is null or not matching")
            return
        }
    }
}
