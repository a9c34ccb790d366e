/*
 * Wraps account privacy commands for callers. Each public function builds an ACCOUNT_PRIVACY
 * command from its arguments and a callback, then hands it to EvroVioManager.sendCommand. The
 * callback passes the response through a private relay to the caller's onResult. The object keeps
 * no state, so calls are independent and need no particular order. Results reach the caller only
 * through onResult, never as a return value.
 */
package app.privacy

import app.evrovio.EvroVioManager
import com.lantavia.accountprivacy.sdk.commands.ACCOUNT_PRIVACY
import com.lantavia.accountprivacy.sdk.commands.AccountPrivacyError
import com.lantavia.accountprivacy.sdk.commands.Leak
import com.lantavia.accountprivacy.sdk.commands.ListResponse
import com.lantavia.accountprivacy.sdk.commands.PeriodicCheck
import com.lantavia.evrovio.sdk.core.EvroVioResponse

object AccountPrivacyManager {
    /**
     * Forward / relay func for the AccountPrivacy module to the app (set periodic check)
     */
    private fun <T> relaySetPeriodicCheck(
        onResult: (response: EvroVioResponse<T, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<T, AccountPrivacyError>
    ) {
        // Passes the response on unchanged. Every relay below has this same body, so filtering or
        // logging added to one affects only that command.
        onResult(it)
    }

    /**
     * Forward / relay func for the AccountPrivacy module to the app (resend validation)
     */
    private fun <T> relayResendValidation(
        onResult: (response: EvroVioResponse<T, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<T, AccountPrivacyError>
    ) {
        onResult(it)
    }

    /**
     * Forward / relay func for the AccountPrivacy module to the app (list)
     */
    private fun <T> relayList(
        onResult: (response: EvroVioResponse<T, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<T, AccountPrivacyError>
    ) {
        // T is ListResponse when this is reached from listAccounts.
        onResult(it)
    }

    /**
     * Forward / relay func for the AccountPrivacy module to the app (check)
     */
    private fun <T> relayCheck(
        onResult: (response: EvroVioResponse<T, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<T, AccountPrivacyError>
    ) {
        onResult(it)
    }

    /**
     * Forward / relay func for the AccountPrivacy module to the app (add account)
     */
    private fun <T> relayAddAccount(
        onResult: (response: EvroVioResponse<T, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<T, AccountPrivacyError>
    ) {
        onResult(it)
    }

    /**
     * Forward / relay func for the AccountPrivacy module to the app (validate account)
     */
    private fun <T> relayValidateAccount(
        onResult: (response: EvroVioResponse<T, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<T, AccountPrivacyError>
    ) {
        onResult(it)
    }

    /**
     * Forward / relay func for the AccountPrivacy module to the app (get periodic check)
     */
    private fun <T> relayGetPeriodicCheck(
        onResult: (response: EvroVioResponse<T, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<T, AccountPrivacyError>
    ) {
        // T is PeriodicCheck when this is reached from getPeriodicCheck.
        onResult(it)
    }

    /**
     * Forward / relay func for the AccountPrivacy module to the app (remove account)
     */
    private fun <T> relayRemoveAccount(
        onResult: (response: EvroVioResponse<T, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<T, AccountPrivacyError>
    ) {
        onResult(it)
    }

    /**
     * Forward / relay func for the AccountPrivacy module to the app (unsolve leak)
     */
    private fun <T> relayUnsolveLeak(
        onResult: (response: EvroVioResponse<T, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<T, AccountPrivacyError>
    ) {
        onResult(it)
    }

    /**
     * Forward / relay func for the AccountPrivacy module to the app (solve leak)
     */
    private fun <T> relaySolveLeak(
        onResult: (response: EvroVioResponse<T, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<T, AccountPrivacyError>
    ) {
        onResult(it)
    }

    /** Simple function to return a textual description of a leak object.
     */
    fun Leak.describeLeak() =
        "email: $email, info: $info, name: $name, solved: $solved, timestamp: $timestamp"

    /**
     * CMD: solve leak
     */
    fun solveLeak(leak: Leak, onResult: (response: EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // onResult is not called here directly; only the command's callback invokes it, through
        // relaySolveLeak.
        EvroVioManager.sendCommand(ACCOUNT_PRIVACY.CMD_SOLVE_LEAK(leak) {
            relaySolveLeak(onResult, it)
        })
    }

    /**
     * CMD: validate account
     */
    fun validateAccount(email: String, code: String, onResult: (response: EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // email and code go to the command unchanged; no format or emptiness check happens here.
        EvroVioManager.sendCommand(ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT(email, code) {
            relayValidateAccount(onResult, it)
        })
    }

    /**
     * CMD: add account
     */
    fun addAccount(email: String, onResult: (response: EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // email is forwarded as is, including an empty string.
        EvroVioManager.sendCommand(ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT(email) {
            relayAddAccount(onResult, it)
        })
    }

    /**
     * CMD: get periodic check status
     */
    fun getPeriodicCheck(onResult: (response: EvroVioResponse<PeriodicCheck, AccountPrivacyError>) -> Unit) {
        // Takes no arguments; the response carries a PeriodicCheck rather than Unit.
        EvroVioManager.sendCommand(ACCOUNT_PRIVACY.CMD_GET_PERIODIC_CHECK {
            relayGetPeriodicCheck(onResult, it)
        })
    }

    /**
     * CMD: set periodic check (days, 3 when null)
     */
    fun setPeriodicCheck(
        enable: Boolean,
        days: Int?,
        onResult: (response: EvroVioResponse<Unit, AccountPrivacyError>) -> Unit
    ) {
        // A null days becomes 3, so setPeriodicCheck(true, null) sends (true, 3) while (false, 7)
        // sends (false, 7). A days value is sent even when disabling, and zero or negative values
        // pass through unchecked.
        EvroVioManager.sendCommand(ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK(enable, days ?: 3) {
            relaySetPeriodicCheck(onResult, it)
        })
    }

    /**
     * CMD: check accounts information (e.g. leaks)
     */
    fun checkAccounts(sync: Boolean, onResult: (response: EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // The sync flag is forwarded as given; this function itself does not wait for anything.
        EvroVioManager.sendCommand(ACCOUNT_PRIVACY.CMD_CHECK(sync) {
            relayCheck(onResult, it)
        })
    }

    /**
     * CMD: unsolve leak
     */
    fun unsolveLeak(leak: Leak, onResult: (response: EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // Mirrors solveLeak: the same Leak object is passed on, routed through relayUnsolveLeak.
        EvroVioManager.sendCommand(ACCOUNT_PRIVACY.CMD_UNSOLVE_LEAK(leak) {
            relayUnsolveLeak(onResult, it)
        })
    }

    /**
     * CMD: remove account
     */
    fun removeAccount(email: String, onResult: (response: EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // email is forwarded as is, as in addAccount.
        EvroVioManager.sendCommand(ACCOUNT_PRIVACY.CMD_REMOVE_ACCOUNT(email) {
            relayRemoveAccount(onResult, it)
        })
    }

    /**
     * CMD: list accounts (e.g. leaks)
     */
    fun listAccounts(onResult: (response: EvroVioResponse<ListResponse, AccountPrivacyError>) -> Unit) {
        // The response carries a ListResponse instead of Unit.
        EvroVioManager.sendCommand(ACCOUNT_PRIVACY.CMD_LIST {
            relayList(onResult, it)
        })
    }

    /**
     * CMD: Resend the validation code to an account
     */
    fun resendValidation(email: String, onResult: (response: EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // Routed through relayResendValidation; the email is forwarded as is, as in addAccount.
        EvroVioManager.sendCommand(ACCOUNT_PRIVACY.CMD_RESEND_VALIDATION(email) {
            relayResendValidation(onResult, it)
        })
    }

}
