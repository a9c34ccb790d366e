/*
 * A WorkManager coroutine worker that launches AntiTheftService as a foreground service. It first
 * checks location availability and whether a foreground service may start now. Any failed check or
 * exception returns failure, and exceptions are also reported to CrashLogger. Success is returned
 * once the start request is issued, not once the service is running.
 */
package com.lantavia.antitheft.sdk.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.bd.android.shared.services.ForegroundServiceManager
import app.evrovio.crashlog.CrashLogger
import logging.Logger
import antitheft.service.ServiceUtils

class AntitheftServiceWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            if (!ServiceUtils.isLocationAvailable()) {
                Logger.w(TAG, "Not starting AntiTheftService: missing location/notifications permission location services disabled.")
                return Result.failure()
            }

            // The same location check runs again inside the service, so a service started from
            // here may still stop itself.
            if (!ForegroundServiceManager.canStartForegroundService(context, AntiTheftService::class.java)) {
                return Result.failure()
            }

            val serviceIntent = Intent(context, AntiTheftService::class.java)
            ContextCompat.startForegroundService(context, serviceIntent)
            Result.success()
        } catch (ex: IllegalStateException) {
            Logger.i(TAG, "Illegal state exception, failed to start service: ${ex.message}")
            CrashLogger.reportException(ex)
            Result.failure()
        } catch (ex: Exception) {
            Logger.i(TAG, "Failed to start service: ${ex.message}")
            CrashLogger.reportException(ex)
            Result.failure()
        }
    }

    companion object {
        private const val TAG = "AntitheftServiceWorker"
    }
}
