/*
 * Schedules and runs a one-shot storage scan through WorkManager. startDelayedOnMountScan first
 * asks checkForRunningWorkers whether a request with the shared tag is already enqueued or
 * running. If none is, it enqueues one with a one- or three-minute delay, depending on the time
 * since the recorded boot. doWork initializes Scanner, starts ScanStorage with a
 * ScanResponseHandler and suspends on a latch until ResponseScanFinished counts it down, then
 * stops the scan through cleanup. Progress and results are re-sent as broadcasts limited to this
 * app's package, with results split into batches.
 */
package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import app.scanner.ForegroundNotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import time.Clock
import com.bd.android.shared.BDUtils
import com.bd.android.shared.WorkManagerUtilsKt
import com.bd.android.shared.notifications.NotificationsUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class BDScanOnMountWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * Set only when a scan is actually started, and cleared by cleanup, so cleanup calls StopScan
     * at most once per started scan.
     */
    private var scanResponse: ScanResponseHandler? = null
    private var scanner: Scanner? = null
    /**
     * Created fresh with a count of 1 in each doWork, and released only by ResponseScanFinished.
     */
    private var countDownLatch: CountDownLatch? = null
    /**
     * Elapsed-realtime timestamp taken at scan start, from which the final result broadcast
     * computes DURATION.
     */
    private var startTime: Long = 0

    /**
     * Callback handed to ScanStorage: it forwards progress and results as broadcasts, wakes the
     * waiting worker and then notifies BackgroundScans listeners.
     */
    inner class ScanResponseHandler : IResponseScan {
        override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {
            sendBroadcast(actionType, packageAnalyzed, progress)
        }

        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
            sendBroadcast(resultScan)

            // Counting down after the result broadcast lets doWork resume only once results have
            // been sent.
            countDownLatch?.apply { countDown() }
            BackgroundScans.notifyListeners(resultScan)
        }
    }

    companion object {
        /**
         * 3 minutes in milliseconds, that is 180000.
         */
        private const val NO_SCAN_INTERVAL: Long = 3 * 60 * 1000
        private val tag = BDScanOnMountWorker::class.java.simpleName
        private const val REGULAR_SCAN_DELAY: Long = 60 * 1000
        private const val AFTER_BOOT_SCAN_DELAY: Long = 3 * 60 * 1000
        private const val SCAN_ON_MOUNT_WORKER_TAG = "scan_on_mount_worker_tag"

        /**
         * Returns false when no boot time is recorded (zero or negative); otherwise, with bootTime
         * 1000 and now 200000, 199000 > 180000 gives true.
         */
        private fun isEnoughTimeFromBoot(context: Context): Boolean {
            val bootTime = ScanSettings.getInstance(context).bootTime
            return if (bootTime <= 0) {
                false
            } else {
                Clock.now() - bootTime > NO_SCAN_INTERVAL
            }
        }

        // function used to test if there is a 'on mount' scan worker already enqueued or running
        fun checkForRunningWorkers(context: Context): Boolean {
            // Any failure of the WorkManager query is swallowed and reported as false, so a new
            // request may then be enqueued.
            try {
                val workManagerInfoList =
                    WorkManagerUtilsKt.getSafeWMInstance(context).getWorkInfosByTag(SCAN_ON_MOUNT_WORKER_TAG).get()

                for (workManagerInfo in workManagerInfoList) {
                    // An enqueued request that is still waiting out its initial delay counts as in
                    // progress too.
                    val states = arrayOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)

                    if (states.contains(workManagerInfo.state)) {
                        BDUtils.logDebugDebug(tag, "There is an on mount scan worker in progress")

                        return true
                    }
                }
            } catch (ignored: Exception) {
            }

            return false
        }

        fun startDelayedOnMountScan(context: Context) {
            if (checkForRunningWorkers(context)) {
                return
            }

            // If the phone was booted more than 3 minutes ago the delay is one minute
            var scanDelayInterval = if (isEnoughTimeFromBoot(context)) {
                REGULAR_SCAN_DELAY
            } else {
                // Otherwise the delay is 3 minutes
                AFTER_BOOT_SCAN_DELAY
            }

            // The tag added here is what checkForRunningWorkers queries to prevent duplicates.
            val workRequest =
                OneTimeWorkRequest.Builder(BDScanOnMountWorker::class.java)
                    .setInitialDelay(scanDelayInterval, TimeUnit.MILLISECONDS)
                    .addTag(SCAN_ON_MOUNT_WORKER_TAG)
                    .build()
            WorkManagerUtilsKt.getSafeWMInstance(context).enqueue(workRequest)
        }
    }

    override suspend fun doWork(): Result {
        BDUtils.logDebugDebug(tag, "doWork started")

        // Scanner must be initialized before getInstance is called.
        Scanner.initialize(context)
        scanner = Scanner.getInstance()

        countDownLatch = CountDownLatch(1)

        var result = Result.failure()

        // Only when on-mount scanning is enabled does a scan start and the result become success;
        // otherwise it stays failure.
        if (scanner?.GetOnMountScanStatus() == true) {
            startTime = SystemClock.elapsedRealtime()
            scanResponse = ScanResponseHandler()
            scanner?.ScanStorage(scanResponse)

            result = Result.success()
        } else {
            return result
        }

        try {
            // await blocks its thread, so it runs on the IO dispatcher rather than on the worker's
            // coroutine thread.
            runInterruptible(Dispatchers.IO) {
                // Blocks until the scan reports its results
                countDownLatch?.await()
            }
        } catch (e: InterruptedException) {
            // On interruption the scan is stopped and the result chosen above is returned
            // unchanged.
            return result
        } finally {
            cleanup()
        }

        return result
    }

    /**
     * WorkManager calls this for the notification shown while the worker runs in the foreground; a
     * default notification is used when the manager has none.
     */
    override suspend fun getForegroundInfo() : ForegroundInfo {
        val notification =
            ForegroundNotificationManager.notification ?: NotificationsUtils.getDefaultForegroundNotification(context)

        return ForegroundInfo(ForegroundNotificationManager.notificationId, notification)
    }

    private fun cleanup() {
        if (scanner != null && scanResponse != null) {
            scanner?.StopScan(scanResponse)
            scanResponse = null
        }
    }

    /**
     * Both sendBroadcast overloads lock the same worker instance, so progress and result
     * broadcasts never run at the same time.
     */
    @Synchronized
    private fun sendBroadcast(progressType: Int, packageName: String?, progress: Int) {
        val intent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS")
        // Setting the package restricts delivery to receivers in this app.
        intent.`package` = context.packageName
        intent.putExtra("PROGRESS_TYPE", progressType)
        intent.putExtra("PACKAGE_ANALYZED", packageName)
        intent.putExtra("PROGRESS", progress)
        BDUtils.logToFirebase(Scanner.getInstance().crashReporter, "BDScanOnMountService.$progressType$packageName$progress")
        context.sendBroadcast(intent)
    }

    @Synchronized
    private fun sendBroadcast(lastResults: ArrayList<ResultInfo>) {
        val sendList = ArrayList<ResultInfo>()
        var position = 0
        // For example, a start at 5000 ms and a finish at 65000 ms give a duration of 60000 ms.
        val duration = SystemClock.elapsedRealtime() - startTime

        //send max 300 items in one broadcast
        while (position < lastResults.size) {
            // For 650 results the batches are 300, 300 and 50; with an empty list the loop never
            // runs and no result broadcast is sent.
            sendList.clear()
            var count = 0

            while (count < 300 && position < lastResults.size) {
                sendList.add(lastResults[position])
                count++
                position++
            }

            val intent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT")
            intent.`package` = context.packageName
            intent.putExtra("RESULT_LIST", sendList)

            // DURATION is attached only to the final batch, so its presence marks the last
            // broadcast of a scan.
            if (position >= lastResults.size) {
                intent.putExtra("DURATION", duration)
            }

            BDUtils.logToFirebase(
                Scanner.getInstance().crashReporter,
                "BDScanOnMountService.listSize=" + lastResults.size
            )
            context.sendBroadcast(intent)
        }
    }
}
