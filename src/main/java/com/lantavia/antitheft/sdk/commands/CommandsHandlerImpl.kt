/*
 * Runs the anti-theft side of the EvroVio SDK. registerModulesListener (from AntitheftModule.init)
 * initialises AntiTheftManager and registers the module listener and the photo-taken receiver.
 * The listener stops the location service when the "antitheft" feature goes away, and runs the
 * remote commands that arrive by push
 * (EVT_PUSH_RECEIVED carrying a CommandRequest): locate uploads the current location, lock and wipe
 * go through the device admin when the user turned them on, alarm dispatches EVT_ALARM_RECEIVED with
 * the owner's message. Each command is then completed to the cloud with its status.
 */
package com.lantavia.antitheft.sdk.commands

import android.annotation.SuppressLint
import com.google.android.gms.location.LocationServices
import com.lantavia.antitheft.sdk.CloudMessageManager
import com.lantavia.antitheft.sdk.camera.PhotoTakenReceiver
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.internals.InternalEventsEvroVio
import antitheft.service.ServiceUtils
import commands.CommandRequest
import commands.CommandsManager
import events.EventDispatcher
import logging.Logger
import manager.AntiTheftManager
import org.json.JSONObject

object CommandsHandlerImpl {
    private const val TAG = "ANTITHEFT_COMMANDS"
    private val photoTakenReceiver = PhotoTakenReceiver()

    private val moduleListener: ModulesManager.ModuleListener =
        object : ModulesManager.ModuleListener {
            override fun onFeaturesUpdated(features: Set<String>) {
                if (!features.contains(FeaturesManager.FEATURE_ANTITHEFT) &&
                    AntiTheftManager.isEnabled(AntiTheftManager.KEY_LOCATE)
                ) {
                    AntiTheftManager.stopLocate()
                }
            }

            override fun eventReceived(data: Any) {
                val command = (data as? InternalEventsEvroVio.EVT_PUSH_RECEIVED)?.data as? CommandRequest ?: return
                Thread { executeCommand(command) }.start()
            }

            override fun dispose() {
                AntiTheftManager.stopLocate()
                AntiTheftManager.stopAlarm()
                photoTakenReceiver.unregister()
            }
        }

    fun registerModulesListener() {
        AntiTheftManager.initialize(EvroVioProvider.context)
        ModulesManager.registerListener(moduleListener)
        photoTakenReceiver.register()
    }

    /**
     * Runs one remote command and reports its status ("done", "disabled", "failed" or
     * "unknown_command") to the cloud.
     */
    fun executeCommand(command: CommandRequest) {
        Logger.i(TAG, "Executing command ${command.commandName}")
        val status = when (command.commandName) {
            "locate" -> if (sendCurrentLocation()) "done" else "failed"
            "lock" -> when {
                !AntiTheftManager.isEnabled(AntiTheftManager.KEY_LOCK) -> "disabled"
                AntiTheftManager.lock() -> "done"
                else -> "failed"
            }
            "wipe" -> when {
                !AntiTheftManager.isEnabled(AntiTheftManager.KEY_WIPE) -> "disabled"
                AntiTheftManager.wipe() -> "done"
                else -> "failed"
            }
            "alarm" -> {
                val params = command.commandParams
                EventDispatcher.dispatchEvent(
                    ANTITHEFT.EVT_ALARM_RECEIVED(
                        params.optString("message").ifEmpty { null },
                        params.optBoolean("play_sound", true)
                    )
                )
                "done"
            }
            else -> "unknown_command"
        }
        CommandsManager(EvroVioProvider.context).completeCommand(command, JSONObject().put("status", status))
    }

    @SuppressLint("MissingPermission")
    private fun sendCurrentLocation(): Boolean {
        if (!ServiceUtils.isLocationAvailable()) return false
        val context = EvroVioProvider.context
        val task = LocationServices.getFusedLocationProviderClient(context).lastLocation
        val location = if (task.isSuccessful) task.result else null
        return location != null && CloudMessageManager.sendLocation(context, location) == 200
    }
}
