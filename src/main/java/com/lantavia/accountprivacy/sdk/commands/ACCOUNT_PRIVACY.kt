/*
 * Defines the account privacy commands: each nested CMD class carries its own parameters and a
 * typed result callback, and all share the execute path inherited from ACCOUNT_PRIVACY. When
 * execute runs, the command either fails at once with a no-subscription server error or passes
 * itself to CommandsHandlerImpl.sendAccountPrivacyCommand, which answers through the same
 * callback. The EVT class extends Events, so it carries data only.
 */
package com.lantavia.accountprivacy.sdk.commands

import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ServerError
import logging.Logger

open class ACCOUNT_PRIVACY<T>(val cmdCallback: (EvroVioResponse<T, AccountPrivacyError>) -> Unit) : Commands() {

    override fun execute() {
        if (!hasFeatures()) {
            Logger.i("AccountPrivacy", "No subscription for command: ${javaClass.name}")
            cmdCallback.invoke(
                EvroVioResponse.Error<AccountPrivacyError>(
                    EvroVioResponseError.Server(
                        ServerError.NoSubscription
                    )
                )
                    .also { it.log() }
            )
            return
        }

        CommandsHandlerImpl.sendAccountPrivacyCommand(this)
    }

    override fun getFeatures(): List<String> = listOf(FeaturesManager.FEATURE_ACC_PRIVACY)

    override fun getModuleState() = CommandsHandlerImpl.accountPrivacyState

    override fun isModuleSet() = CommandsHandlerImpl.isModuleInitialized

    override fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) {
        @Suppress("UNCHECKED_CAST")
        cmdCallback.invoke(EvroVioResponse.Error(error as EvroVioResponseError<AccountPrivacyError>))
    }

    class CMD_ADD_ACCOUNT(val email: String, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_REMOVE_ACCOUNT(val email: String, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_VALIDATE_ACCOUNT(val email: String, val code: String, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) :
        ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_RESEND_VALIDATION(val email: String, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_LIST(val callback: (EvroVioResponse<ListResponse, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<ListResponse>(callback)

    /**
     * With sync true, a check younger than the cloud's scan limit is not repeated.
     */
    class CMD_CHECK(val sync: Boolean, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_SOLVE_LEAK(val leak: Leak, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_UNSOLVE_LEAK(val leak: Leak, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_GET_PERIODIC_CHECK(val callback: (EvroVioResponse<PeriodicCheck, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<PeriodicCheck>(callback)

    class CMD_SET_PERIODIC_CHECK(val enable: Boolean, val days: Int, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) :
        ACCOUNT_PRIVACY<Unit>(callback)

    /**
     * A periodic check ended; newLeaksFound is true when some account got a leak it did not have.
     */
    class EVT_ON_PERIODIC_CHECK_COMPLETED(val newLeaksFound: Boolean) : Events()
}
