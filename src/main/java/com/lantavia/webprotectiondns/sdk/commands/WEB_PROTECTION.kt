/*
 * Defines web protection commands: each nested CMD class carries its own parameters and a typed
 * result callback, and all share the execute path inherited from WEB_PROTECTION. When execute
 * runs, the command either fails at once with a no-subscription server error or passes itself to
 * CommandsHandlerImpl.sendWPCommand, which then has both the request data and the callback to
 * answer. Module state and initialization queries also go to CommandsHandlerImpl, so the base
 * class keeps no state of its own beyond the callback. The two EVT classes extend Events rather
 * than this command class, so they carry data only and have no callback or execute path.
 */
package com.lantavia.webprotectiondns.sdk.commands

import android.app.Activity
import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.ServerError
import logging.Logger
import org.json.JSONObject

/**
 * Base command class for all web protection commands.
 * Extends Commands and provides the structure for command execution and response handling.
 */
open class WEB_PROTECTION<T>(val cmdCallback: (EvroVioResponse<T, FentaRelError>) -> Unit) : Commands() {

    /**
     * Executes the command by delegating to the handler, or reports a missing subscription.
     */
    override fun execute() {
        // This subscription check, inherited rather than defined here, runs before anything
        // reaches the handler. A command without the needed features therefore never reaches
        // CommandsHandlerImpl.
        if (!hasFeatures()) {
            // javaClass.name gives the runtime subclass, such as CMD_GET_STATUS, not
            // WEB_PROTECTION, so the log names the command that was refused.
            Logger.i("FentaRel", "No subscription for command: ${javaClass.name}")
            // The error is built as EvroVioResponse.Error with the command's own T and logged
            // through also before the callback receives it. That way the log entry exists even if
            // the callback throws.
            cmdCallback.invoke(
                EvroVioResponse.Error<FentaRelError>(
                    EvroVioResponseError.Server(
                        ServerError.NoSubscription
                    )
                )
                    .also { it.log() }
            )
            // Returning here keeps a refused command from being sent as well. The callback is then
            // invoked once on this path, with the error only.
            return
        }

        // The whole command object is passed, so the handler reads the subclass fields (for
        // example, seconds for CMD_PAUSE_PROTECTION or domains for CMD_ADD_WHITELIST_DOMAINS) and
        // answers through the same cmdCallback.
        CommandsHandlerImpl.sendWPCommand(this)
    }

    /**
     * Returns the list of features required for this command.
     */
    override fun getFeatures(): List<String> =
        arrayOf(
            "security",
            "ncc_lite",
            "ncc_full"
        ).toList()

    /**
     * Returns the current module state.
     */
    override fun getModuleState() = CommandsHandlerImpl.getFentaRelModuleState()

    /**
     * Checks if the module is initialized.
     */
    override fun isModuleSet() = CommandsHandlerImpl.isModuleInitialized

    /**
     * Sends an error callback to the command callback.
     */
    override fun sendCallbackError(error: EvroVioResponseError<EvroVioError>) {
        // Generic type arguments are erased at runtime, so this cast is not checked when it runs.
        // The callback receives the same error object, now typed as
        // EvroVioResponseError<FentaRelError>, and any mismatch would only surface where the
        // callback reads the error's contents.
        @Suppress("UNCHECKED_CAST")
        cmdCallback.invoke(EvroVioResponse.Error(error as EvroVioResponseError<FentaRelError>))
    }

    /**
     * Command to get the current tunnel status.
     */
    class CMD_GET_STATUS(val callback: (EvroVioResponse<TunnelStatus, FentaRelError>) -> Unit) : WEB_PROTECTION<TunnelStatus>(callback)

    /**
     * Command to start the protection.
     */
    class CMD_START_PROTECTION(val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) : WEB_PROTECTION<Unit>(callback)

    /**
     * Command to stop the protection.
     */
    class CMD_STOP_PROTECTION(val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) : WEB_PROTECTION<Unit>(callback)

    /**
     * Command to get the top categories.
     */
    class CMD_GET_TOP_CATEGORIES @JvmOverloads constructor(val date: String, val count: Int = 10, val callback: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit) : WEB_PROTECTION<JSONObject>(callback)

    /**
     * Command to get threat counts for a number of days (the last week by default).
     */
    class CMD_GET_THREATS_COUNT @JvmOverloads constructor(val days: Int = 7, val offset: Long? = null, val callback: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit) :
        WEB_PROTECTION<JSONObject>(callback)

    /**
     * Command to get a paginated list of threats.
     */
    class CMD_GET_THREATS @JvmOverloads constructor(
        val fromDate: String? = null,
        val toDate: String? = null,
        val count: Int = 20,
        val offset: Int = 0,
        val callback: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<JSONObject>(callback)

    /**
     * Command to get the list of whitelisted domains.
     */
    class CMD_GET_WHITELIST_DOMAINS(val callback: (EvroVioResponse<Set<WhitelistedDomain>, FentaRelError>) -> Unit) :
        WEB_PROTECTION<Set<WhitelistedDomain>>(callback)

    /**
     * Command to add domains to the whitelist.
     */
    class CMD_ADD_WHITELIST_DOMAINS(val domains: Set<WhitelistedDomain>, val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) :
        WEB_PROTECTION<Unit>(callback)

    /**
     * Command to remove domains from the whitelist.
     */
    class CMD_REMOVE_WHITELIST_DOMAINS(
        val domains: Set<String>,
        val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit,
    ) : WEB_PROTECTION<Unit>(callback)

    /**
     * Command to temporarily pause protection for the given number of seconds.
     */
    class CMD_PAUSE_PROTECTION(val seconds: Long, val callback: (EvroVioResponse<PauseStatus, FentaRelError>) -> Unit) : WEB_PROTECTION<PauseStatus>(callback)

    /**
     * Command to request VPN permission using the given activity.
     */
    class CMD_REQUEST_VPN_PERMISSION(
        val activity: Activity,
        val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<Unit>(callback)

    /**
     * Command to check if the profile is installed.
     */
    class CMD_PROFILE_INSTALLED(val callback: (EvroVioResponse<Boolean, FentaRelError>) -> Unit) : WEB_PROTECTION<Boolean>(callback)

    /**
     * Command to add excluded apps.
     *
     * @param excludedApps The set of apps to add to the excluded apps list.
     * @param callback The callback to be invoked with the result of the operation.
     */
    class CMD_ADD_EXCLUDED_APPS(val excludedApps: Set<String>, val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) :
            WEB_PROTECTION<Unit>(callback)

    /**
     * Command to remove excluded apps.
     *
     * @param excludedApps The set of apps to remove from the excluded apps list.
     * @param callback The callback to be invoked with the result of the operation.
     */
    class CMD_REMOVE_EXCLUDED_APPS(val excludedApps: Set<String>, val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) :
            WEB_PROTECTION<Unit>(callback)

    /**
     * Command to get the scanning report for a date range.
     * 
     * @param fromDate The date from which to get the report.
     * @param toDate The date up to which to get the report.
     * @param offset The optional offset. Default is null.
     * @param callback The callback to be invoked with the result of the operation. On error, a EvroVioResponseError is returned.
     */
    class CMD_GET_SCAN_REPORT(val fromDate: String, val toDate: String, val offset: Long? = null, val callback: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit) :
            WEB_PROTECTION<JSONObject>(callback)

    /**
     * Command to get the list of excluded apps.
     * 
     * @param callback The callback to be invoked with the result of the operation. On error, a EvroVioResponseError is returned.
     */
    class CMD_GET_EXCLUDED_APPS(val callback: (EvroVioResponse<Set<String>, FentaRelError>) -> Unit) : WEB_PROTECTION<Set<String>>(callback)

    /**
     * Carries only the new TunnelStatus. As an Events subclass it has no callback and does not
     * pass through execute or the subscription check.
     */
    class EVT_ON_STATUS_CHANGE(val status: TunnelStatus) : Events()

    /**
     * Pairs the domain with the list of threat names reported for it. Like the status event, it
     * holds data only and carries no callback.
     */
    class EVT_DOMAIN_BLOCKED(val domain: String, val threats: List<String>) : Events()
}
