/*
 * Runs the periodic leak check: while the feature and the periodic check are on, it checks the
 * accounts against the cloud, sends EVT_ON_PERIODIC_CHECK_COMPLETED and schedules the next run
 * PrivacyPrefs.getPeriodicCheckDays days later.
 */
package com.lantavia.accountprivacy.sdk.commands

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import privacy.prefs.PrivacyPrefs

class PeriodicCheckWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        if (!EvroVioSettings.getAccountPrivacyState() || !PrivacyPrefs.getPeriodicCheckStatus()) {
            return Result.success()
        }
        CommandsHandlerImpl.runPeriodicCheck()
        CommandsHandlerImpl.schedulePeriodicCheck()
        return Result.success()
    }
}
