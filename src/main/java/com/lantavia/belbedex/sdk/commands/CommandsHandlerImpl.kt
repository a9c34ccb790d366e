/*
 * Runs the chat protection side of the EvroVio SDK and handles its commands over BelbeDexManager.
 * BelbeDexModule.init first calls registerModuleListener and then initialize, which starts the
 * ZenlaVex scanning service. The listener follows the "chat_protection" feature: when it goes away
 * the protection is stopped without touching the user's choice, and when it comes back the
 * protection is started again if the user had it on. Each command answers through its callback.
 */
package com.lantavia.belbedex.sdk.commands

import belbedex.BelbeDexManager
import belbedex.BelbeDexSettings
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager

object CommandsHandlerImpl {

    var isModuleInitialized = false
        private set

    /** The last feature set seen, so only a change of the chat protection feature acts. */
    private var featureOn: Boolean? = null

    private val moduleListener: ModulesManager.ModuleListener =
        object : ModulesManager.ModuleListener {
            override fun onFeaturesUpdated(features: Set<String>) {
                val enabled = features.contains(FeaturesManager.FEATURE_CHAT_PROTECTION)
                if (enabled == featureOn) return
                featureOn = enabled
                if (!enabled) {
                    BelbeDexManager.disableBelbeDex(false)
                } else if (BelbeDexSettings.isBelbeDexOn()) {
                    BelbeDexManager.enableBelbeDex()
                }
            }

            override fun dispose() {
                BelbeDexManager.disableBelbeDex(false)
            }

            override fun getModuleState(): ModuleState = belbeDexState
        }

    /**
     * Holds the user's on/off choice and whether a permission is missing.
     */
    val belbeDexState: ModuleState = object : ModuleState("BelbeDex", "6.2.160") {
        override fun refreshState() {
            val missing = (BelbeDexManager.getMissingPermissions() as? EvroVioResponse.Success)?.response.orEmpty()
            configurationSettings["accessibility_missing"] =
                ConfigValue.BooleanValue(missing.contains(BelbeDexPermission.ACCESSIBILITY))
            configurationSettings["chat_protection_status"] = ConfigValue.BooleanValue(BelbeDexSettings.isBelbeDexOn())
        }
    }

    fun registerModuleListener() {
        ModulesManager.registerListener(moduleListener)
        isModuleInitialized = true
    }

    fun initialize() {
        BelbeDexManager.initZenlaVexSdk(EvroVioProvider.context.applicationContext)
    }

    /**
     * Routes a command to BelbeDexManager and answers its callback with the logged response.
     */
    fun sendBelbeDexCommand(cmd: CHAT_PROTECTION<*>) {
        when (cmd) {
            is CHAT_PROTECTION.CMD_START -> cmd.callback(BelbeDexManager.enableBelbeDex().also { cmd.log(it) })
            is CHAT_PROTECTION.CMD_STOP -> cmd.callback(BelbeDexManager.disableBelbeDex(true).also { cmd.log(it) })
            is CHAT_PROTECTION.CMD_IS_AVAILABLE -> cmd.callback(BelbeDexManager.isSupported().also { cmd.log(it) })
            is CHAT_PROTECTION.CMD_IS_FEATURE_ON ->
                cmd.callback(EvroVioResponse.Success(BelbeDexSettings.isBelbeDexOn()).also { cmd.log(it) })
            is CHAT_PROTECTION.CMD_ADD_EXCEPTION -> cmd.callback(BelbeDexManager.allowUrl(cmd.url).also { cmd.log(it) })
            is CHAT_PROTECTION.CMD_REMOVE_EXCEPTION -> cmd.callback(BelbeDexManager.blockUrl(cmd.url).also { cmd.log(it) })
            is CHAT_PROTECTION.CMD_GET_EXCEPTIONS -> cmd.callback(BelbeDexManager.getMonitoredApps().also { cmd.log(it) })
            is CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS ->
                cmd.callback(BelbeDexManager.getMissingPermissions().also { cmd.log(it) })
        }
    }
}
