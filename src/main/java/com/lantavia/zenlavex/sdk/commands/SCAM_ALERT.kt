/*
 * Defines the scam alert commands: each nested CMD class carries its own parameters and a typed
 * result callback, and all share the execute path inherited from SCAM_ALERT. When execute runs,
 * the command either fails at once with a no-subscription server error or passes itself to
 * CommandsHandlerImpl.sendZenlaVexCommand, which answers through the same callback. The two EVT
 * classes extend Events, so they carry an alert only and have no callback or execute path.
 */
package com.lantavia.zenlavex.sdk.commands

import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ServerError
import logging.Logger

open class SCAM_ALERT<T>(val cmdCallback: (EvroVioResponse<T, ZenlaVexError>) -> Unit) : Commands() {

    override fun execute() {
        if (!hasFeatures()) {
            Logger.i("ZenlaVex", "No subscription for command: ${javaClass.name}")
            cmdCallback.invoke(
                EvroVioResponse.Error<ZenlaVexError>(
                    EvroVioResponseError.Server(
                        ServerError.NoSubscription
                    )
                )
                    .also { it.log() }
            )
            return
        }

        CommandsHandlerImpl.sendZenlaVexCommand(this)
    }

    override fun getFeatures(): List<String> = listOf(FeaturesManager.FEATURE_SCAM_ALERT)

    override fun getModuleState() = CommandsHandlerImpl.zenlaVexState

    override fun isModuleSet() = CommandsHandlerImpl.isModuleInitialized

    override fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) {
        @Suppress("UNCHECKED_CAST")
        cmdCallback.invoke(EvroVioResponse.Error(error as EvroVioResponseError<ZenlaVexError>))
    }

    class CMD_IS_AVAILABLE(val callback: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit) : SCAM_ALERT<Boolean>(callback)

    class CMD_GET_MISSING_PERMISSIONS(val callback: (EvroVioResponse<List<ZenlaVexPermission>, ZenlaVexError>) -> Unit) :
        SCAM_ALERT<List<ZenlaVexPermission>>(callback)

    class CMD_SET_SMS_SCAN_STATUS(val status: Boolean, val callback: (EvroVioResponse<Unit, ZenlaVexError>) -> Unit) : SCAM_ALERT<Unit>(callback)

    class CMD_GET_SMS_SCAN_STATUS(val callback: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit) : SCAM_ALERT<Boolean>(callback)

    class CMD_SET_NOTIFICATION_SCAN_STATUS(val status: Boolean, val callback: (EvroVioResponse<Unit, ZenlaVexError>) -> Unit) :
        SCAM_ALERT<Unit>(callback)

    class CMD_GET_NOTIFICATION_SCAN_STATUS(val callback: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit) : SCAM_ALERT<Boolean>(callback)

    /**
     * An SMS (or an SMS app's notification) in which at least one URL was checked.
     */
    class EVT_ON_SMS_ALERT(val alert: SMSAlert) : Events()

    /**
     * A notification of another app in which at least one URL was checked.
     */
    class EVT_ON_NOTIFICATION_ALERT(val alert: NotificationAlert) : Events()
}
