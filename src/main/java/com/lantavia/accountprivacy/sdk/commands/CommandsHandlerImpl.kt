/*
 * Runs the account privacy side of the EvroVio SDK and handles its commands. AccountPrivacyModule
 * registers the module listener, which follows the "acc_privacy" feature. Each command goes
 * through sendAccountPrivacyCommand to a handler that runs on a background thread (the cloud calls
 * of accountprivacy.RemoteDataSource block), logs an EvroVioResponse and invokes the command
 * callback. The accounts as last seen by the user (list) or by a check are kept in PrivacyPrefs
 * as JSON, so that a check can tell whether new leaks arrived.
 */
package com.lantavia.accountprivacy.sdk.commands

import accountprivacy.AccountsResultCallback
import accountprivacy.RemoteDataSource
import accountprivacy.ResultCallback
import accountprivacy.ScanCompletedCallback
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.ServerError
import events.EventDispatcher
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import privacy.prefs.PrivacyPrefs

object CommandsHandlerImpl {
    private const val PERIODIC_CHECK_WORK = "account_privacy_periodic_check"

    /** RemoteDataSource codes (see there): leaks changed, no leak changed, leak not marked, check throttled. */
    private const val LEAKS_UPDATED = 161
    private const val NO_LEAKS_UPDATED = 162
    private const val LEAK_NOT_MARKED = 163
    private const val CHECK_DELAYED = 1

    var isModuleInitialized = false
        private set

    val accountPrivacyState: ModuleState = object : ModuleState("accountprivacy") {}

    private val remoteDataSource = RemoteDataSource()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    private val moduleListener: ModulesManager.ModuleListener =
        object : ModulesManager.ModuleListener {
            override fun onFeaturesUpdated(features: Set<String>) {
                val enabled = features.contains(FeaturesManager.FEATURE_ACC_PRIVACY)
                if (enabled != EvroVioSettings.getAccountPrivacyState()) {
                    EvroVioSettings.setAccountPrivacyState(enabled)
                    if (enabled && PrivacyPrefs.getPeriodicCheckStatus()) {
                        schedulePeriodicCheck()
                    } else {
                        cancelPeriodicCheck()
                    }
                }
            }

            override fun dispose() {
                EvroVioSettings.setAccountPrivacyState(false)
                cancelPeriodicCheck()
            }

            override fun getModuleState(): ModuleState = accountPrivacyState
        }

    fun registerModuleListener() {
        ModulesManager.registerListener(moduleListener)
        isModuleInitialized = true
    }

    fun sendAccountPrivacyCommand(cmd: ACCOUNT_PRIVACY<*>) {
        scope.launch {
            when (cmd) {
                is ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT ->
                    answer(cmd, cmd.callback, remoteDataSource.addAccount(cmd.email).code)
                is ACCOUNT_PRIVACY.CMD_REMOVE_ACCOUNT ->
                    answer(cmd, cmd.callback, remoteDataSource.removeAccount(cmd.email).code)
                is ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT ->
                    answer(cmd, cmd.callback, remoteDataSource.validateAccount(cmd.email, cmd.code).code)
                is ACCOUNT_PRIVACY.CMD_RESEND_VALIDATION ->
                    answer(cmd, cmd.callback, remoteDataSource.resendValidation(cmd.email).code)
                is ACCOUNT_PRIVACY.CMD_SOLVE_LEAK -> discardLeak(cmd, cmd.leak, true, cmd.callback)
                is ACCOUNT_PRIVACY.CMD_UNSOLVE_LEAK -> discardLeak(cmd, cmd.leak, false, cmd.callback)
                is ACCOUNT_PRIVACY.CMD_LIST -> list(cmd)
                is ACCOUNT_PRIVACY.CMD_CHECK -> check(cmd.sync, { result ->
                    answer(cmd, cmd.callback, if (isCheckDone(result)) 0 else result)
                }, null)
                is ACCOUNT_PRIVACY.CMD_GET_PERIODIC_CHECK -> {
                    val response = EvroVioResponse.Success(
                        PeriodicCheck(PrivacyPrefs.getPeriodicCheckStatus(), PrivacyPrefs.getPeriodicCheckDays())
                    )
                    cmd.log(response)
                    cmd.callback.invoke(response)
                }
                is ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK -> {
                    PrivacyPrefs.setPeriodicCheckStatus(cmd.enable)
                    PrivacyPrefs.setPeriodicCheckDays(cmd.days)
                    if (cmd.enable) schedulePeriodicCheck() else cancelPeriodicCheck()
                    answer(cmd, cmd.callback, 0)
                }
                else -> Unit
            }
        }
    }

    /**
     * Checks the accounts last seen and tells onScanCompleted whether some got a new leak. Called
     * by PeriodicCheckWorker, which has no command to answer.
     */
    fun runPeriodicCheck() {
        check(false, {}, ScanCompletedCallback { newLeaksFound ->
            EventDispatcher.dispatchEvent(ACCOUNT_PRIVACY.EVT_ON_PERIODIC_CHECK_COMPLETED(newLeaksFound))
        })
    }

    fun schedulePeriodicCheck() {
        val days = PrivacyPrefs.getPeriodicCheckDays().toLong()
        val request = OneTimeWorkRequest.Builder(PeriodicCheckWorker::class.java)
            .setInitialDelay(days, TimeUnit.DAYS)
            .build()
        WorkManager.getInstance(EvroVioProvider.context)
            .enqueueUniqueWork(PERIODIC_CHECK_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    private fun cancelPeriodicCheck() {
        WorkManager.getInstance(EvroVioProvider.context).cancelUniqueWork(PERIODIC_CHECK_WORK)
    }

    private fun isCheckDone(result: Int) =
        result == LEAKS_UPDATED || result == NO_LEAKS_UPDATED || result == CHECK_DELAYED

    /**
     * With checkTimeLimit, a check made less than the cloud's scan limit (seconds) ago is not
     * repeated and counts as done without new leaks.
     */
    private fun check(checkTimeLimit: Boolean, onResult: ResultCallback, onScanCompleted: ScanCompletedCallback?) {
        val now = System.currentTimeMillis()
        val scanLimit = PrivacyPrefs.getScanLimit()
        if (checkTimeLimit && scanLimit > 0 &&
            now - PrivacyPrefs.getLastCheckTimestamp() < TimeUnit.SECONDS.toMillis(scanLimit.toLong())
        ) {
            onResult.onResult(NO_LEAKS_UPDATED)
            return
        }

        val accounts = loadAccounts() ?: run {
            val fetched = remoteDataSource.fetchAccounts()
            if (fetched.code != 0) {
                onResult.onResult(fetched.code)
                return
            }
            fetched.value
        }

        val result = remoteDataSource.checkAccounts(accounts)
        if (result.code == LEAKS_UPDATED || result.code == NO_LEAKS_UPDATED) {
            saveAccounts(accounts)
            PrivacyPrefs.setLastCheckTimestamp(now)
            onScanCompleted?.onScanCompleted(result.code == LEAKS_UPDATED)
        }
        onResult.onResult(result.code)
    }

    private fun list(cmd: ACCOUNT_PRIVACY.CMD_LIST) {
        fetchAccounts(object : AccountsResultCallback {
            override fun onResult(result: Int, accounts: List<Account>) {
                val response: EvroVioResponse<ListResponse, AccountPrivacyError> = if (result == 0) {
                    EvroVioResponse.Success(ListResponse(accounts, PrivacyPrefs.getInventoryLimit()))
                } else {
                    EvroVioResponse.Error(toResponseError(result))
                }
                cmd.log(response)
                cmd.callback.invoke(response)
            }
        })
    }

    /** The accounts the user now sees become the base a later check compares with. */
    private fun fetchAccounts(callback: AccountsResultCallback) {
        val result = remoteDataSource.fetchAccounts()
        val accounts = result.value ?: emptyList()
        if (result.code == 0) {
            saveAccounts(accounts)
        }
        callback.onResult(result.code, accounts)
    }

    /** solved true marks the leak solved; false takes the mark back. */
    private fun discardLeak(
        cmd: ACCOUNT_PRIVACY<*>,
        leak: Leak,
        solved: Boolean,
        callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit
    ) {
        val code = remoteDataSource.discardLeak(leak, solved).code
        if (code == 0) {
            loadAccounts()?.let { accounts ->
                accounts.filter { it.email == leak.email }
                    .flatMap { it.leaks }
                    .filter { it.name == leak.name }
                    .forEach { it.solved = if (solved) 1 else 0 }
                saveAccounts(accounts)
            }
        }
        answer(cmd, callback, code)
    }

    private fun answer(cmd: ACCOUNT_PRIVACY<*>, callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit, code: Int) {
        val response: EvroVioResponse<Unit, AccountPrivacyError> =
            if (code == 0) EvroVioResponse.Success(Unit) else EvroVioResponse.Error(toResponseError(code))
        cmd.log(response)
        callback.invoke(response)
    }

    /**
     * -110 is a missing app id, -101 an answer that could not be used; HTTP statuses stay HTTP
     * errors and every other code is the cloud's account privacy error.
     */
    private fun toResponseError(code: Int): EvroVioResponseError<AccountPrivacyError> =
        when {
            code == -110 -> EvroVioResponseError.InvalidConfiguration.AppId
            code == -101 -> EvroVioResponseError.Server(ServerError.unknownError)
            EvroVioError.isHttpErrorCode(code) && code != LEAK_NOT_MARKED -> EvroVioResponseError.Http(code)
            else -> EvroVioResponseError.Feature(AccountPrivacyError.fromCode(code))
        }

    private fun loadAccounts(): MutableList<Account>? {
        val json = PrivacyPrefs.getOverflowEntriesGson()
        if (json.isEmpty()) {
            return null
        }
        return gson.fromJson(json, Array<Account>::class.java)?.toMutableList()
    }

    private fun saveAccounts(accounts: List<Account>) {
        PrivacyPrefs.setOverflowEntriesGson(gson.toJson(accounts))
    }
}
