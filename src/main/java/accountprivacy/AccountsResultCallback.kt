/*
 * Callback that reports an integer result code along with a list of Account objects.
 */
package accountprivacy

import com.lantavia.accountprivacy.sdk.commands.Account

interface AccountsResultCallback {
    fun onResult(result: Int, accounts: List<Account>)
}
