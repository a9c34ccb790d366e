/*
 * Scans one newly installed package (input "packageName") when the on-install scan is on, waiting
 * for the result. A result that could not be computed (negative code, e.g. no network) puts the
 * package in the pending-scan list, which ScanReceiver scans when connectivity returns; other
 * results go to the BackgroundScans listeners.
 */
package com.lantavia.scanner

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lantavia.scanner.database.PendingScanRepository
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class BDScanOnInstallWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        val packageName = inputData.getString("packageName") ?: return Result.failure()
        Scanner.initialize(context)
        val scanner = Scanner.getInstance()
        if (!scanner.GetOnInstallScanStatus()) {
            return Result.failure()
        }

        val results: ArrayList<ResultInfo> = suspendCancellableCoroutine { continuation ->
            scanner.ScanExternalStoragePackage(packageName, object : IResponseScan {
                override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {
                }

                override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
                    if (continuation.isActive) continuation.resume(resultScan)
                }
            })
        }

        if (results.any { it.result < 0 }) {
            PendingScanRepository.getInstance().insertPendingApp(packageName)
        } else {
            BackgroundScans.notifyListeners(results, BackgroundScans.Source.INSTALL)
        }
        return Result.success()
    }
}
