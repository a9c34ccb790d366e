/*
 * WorkManager worker that starts PollingService with the intent action passed in its input data,
 * as a foreground service on Android 8 and later. getForegroundInfo supplies the EvroVio foreground
 * notification, wrapped as j_2, for when the worker itself runs in the foreground.
 */
package com.lantavia.applock.sdk.internal

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.bd.android.shared.services.ForegroundServiceManager
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import logging.Logger
import androidx.work.ForegroundInfo

class PollingStartingWorker(
        private val appContext: Context,
        workerParams: WorkerParameters
): CoroutineWorker(appContext, workerParams) {

    companion object {
        const val TAG = "PollingStartingWorker"
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val foregroundNotification = EvroVioProvider.evroVioForegroundNotification

        return ForegroundInfo(foregroundNotification.id, foregroundNotification.getNotification())
    }

    override suspend fun doWork(): Result {
        // Without the intent_action_field input there is no action to send, so the work fails and
        // is not retried.
        val intentAction = inputData.getString("intent_action_field")
                ?: return Result.failure()

        val intent = Intent(appContext, PollingService::class.java).apply {
            action = intentAction
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if(!ForegroundServiceManager.canStartForegroundService(appContext, PollingService::class.java)) {
                    return Result.failure()
                } else {
                    appContext.startForegroundService(intent)
                }
            } catch (e: Exception) {
                Logger.info(TAG, "Exception when starting service: " + e.message)
            }
        } else {
            // Before Android 8, a plain startService is allowed from the background.
            appContext.startService(intent)
        }

        return Result.success()
    }
}
