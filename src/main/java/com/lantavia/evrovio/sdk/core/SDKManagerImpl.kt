/*
 * Gates every command behind a fixed sequence of checks before running it: sendCommand calls
 * canSendCommand and calls execute only when it returns true. The checks run in order: SDK
 * initialized, session logged in, internet if the command needs it, then module set. The first
 * failure reports its error to the command's callback and log and stops there, so a command that
 * is both offline and logged out gets NotLoggedIn. Only a command that passes every check
 * refreshes feature state.
 */
package com.lantavia.evrovio.sdk.core

import com.bd.android.shared.BDUtils
import com.bd.android.shared.logging.FileLogging
import com.lantavia.evrovio.sdk.cloudcomm.ACCOUNT
import com.lantavia.evrovio.sdk.cloudcomm.WrongCredentialsReason
import connect.login.ConnectSessionState
import events.EventDispatcher
import logging.ListenerState
import logging.Logger

internal class SDKManagerImpl: SDKManager {
    override fun canSendCommand(cmd: Commands): Boolean {
        if (!ListenerState.isInitialized){
            cmd.sendCallbackError(EvroVioResponseError.InvalidConfiguration.Builder)
            Logger.info("SDK not initialized. Cannot send command: $cmd")
            cmd.log(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Builder))
            return false
        }

        // A missing session is treated as a logout: besides rejecting the command, it dispatches a
        // wrong-credentials event and clears all features, and every command rejected here repeats
        // both.
        if (!ConnectSessionState.isLoggedIn()) {
            cmd.sendCallbackError(EvroVioResponseError.NotLoggedIn)
            Logger.info("Not logged in. Disabling all.")
            cmd.log(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))

            EventDispatcher.dispatchEvent(ACCOUNT.EVT_WRONG_CREDENTIALS(WrongCredentialsReason.LOGOUT))

            FeaturesManager.clearFeatures()

            return false
        }

        if (cmd.internetRequired && !BDUtils.isInternetOn(EvroVioProvider.context)) {
            cmd.sendCallbackError(EvroVioResponseError.Server(ServerError.NoInternet))
            Logger.info("Required but no internet for command: $cmd")
            cmd.log(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoInternet)))

            return false
        }

        if (!cmd.isModuleSet()) {
            Logger.error("Module is not set for command: $cmd")
            cmd.log(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.MissingConfiguration))
            FileLogging.logToFile("Module is not set for command: ${cmd.getCommandName()}")
            cmd.sendCallbackError(EvroVioResponseError.InvalidConfiguration.MissingConfiguration)
            return false
        }

        // Reached only when every check passes, so feature state is refreshed right before the
        // command executes.
        FeaturesManager.updateFeaturesState()

        return true
    }

    override fun sendCommand(cmd: Commands) {
        if (!canSendCommand(cmd)) {
            Logger.info("Cannot send command: $cmd")
            return
        }

        FileLogging.logToFile("Sending command: ${cmd.getCommandName()}")
        cmd.execute()
    }

}
