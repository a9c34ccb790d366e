/*
 * Defines the chat protection commands: each nested CMD class carries its own parameters and a
 * typed result callback, and all share the execute path inherited from CHAT_PROTECTION. When
 * execute runs, the command either fails at once with a no-subscription server error or passes
 * itself to CommandsHandlerImpl.sendBelbeDexCommand, which answers through the same callback. The
 * EVT classes extend Events, so they carry data only and have no callback or execute path.
 */
package com.lantavia.belbedex.sdk.commands

import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ServerError
import logging.Logger

sealed class CHAT_PROTECTION<T>(val cmdCallback: (EvroVioResponse<T, BelbeDexError>) -> Unit) : Commands() {

    override fun execute() {
        if (!hasFeatures()) {
            Logger.i("BelbeDex", "No subscription for command: ${javaClass.name}")
            cmdCallback.invoke(
                EvroVioResponse.Error<BelbeDexError>(EvroVioResponseError.Server(ServerError.NoSubscription))
                    .also { it.log() }
            )
            return
        }

        CommandsHandlerImpl.sendBelbeDexCommand(this)
    }

    override fun getFeatures(): List<String> = listOf(FeaturesManager.FEATURE_CHAT_PROTECTION)

    override fun getModuleState() = CommandsHandlerImpl.belbeDexState

    override fun isModuleSet() = CommandsHandlerImpl.isModuleInitialized

    override fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) {
        @Suppress("UNCHECKED_CAST")
        cmdCallback.invoke(EvroVioResponse.Error(error as EvroVioResponseError<BelbeDexError>))
    }

    class CMD_START(val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) : CHAT_PROTECTION<Unit>(callback)

    class CMD_STOP(val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) : CHAT_PROTECTION<Unit>(callback)

    class CMD_IS_AVAILABLE(val callback: (EvroVioResponse<Boolean, BelbeDexError>) -> Unit) : CHAT_PROTECTION<Boolean>(callback)

    class CMD_IS_FEATURE_ON(val callback: (EvroVioResponse<Boolean, BelbeDexError>) -> Unit) : CHAT_PROTECTION<Boolean>(callback)

    class CMD_ADD_EXCEPTION(val url: String, val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) :
        CHAT_PROTECTION<Unit>(callback)

    class CMD_REMOVE_EXCEPTION(val url: String, val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) :
        CHAT_PROTECTION<Unit>(callback)

    class CMD_GET_EXCEPTIONS(val callback: (EvroVioResponse<List<String>, BelbeDexError>) -> Unit) :
        CHAT_PROTECTION<List<String>>(callback)

    class CMD_GET_MISSING_PERMISSIONS(val callback: (EvroVioResponse<List<BelbeDexPermission>, BelbeDexError>) -> Unit) :
        CHAT_PROTECTION<List<BelbeDexPermission>>(callback)

    /**
     * A chat message in a supported app in which at least one URL was checked.
     */
    class EVT_CHAT_ALERT(val alert: ChatAlert) : Events()

    /**
     * A supported chat app came to the foreground while protection is on.
     */
    class EVT_SOCIAL_APP_PROTECTED(val configuredPackage: String?, val installedPackage: String?) : Events()
}
