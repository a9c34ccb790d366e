/*
 * Schedules and cancels a one-off SyncWorker run that needs a network connection and waits
 * Configuration.syncInterval in Configuration.timeUnit. Enqueuing uses the unique name "sync" with
 * KEEP, so while one such request is pending, further calls add nothing. cancelDelayedSync cancels
 * the unique work named "sync" and returns the future for that operation. SyncWorker sends the stored
 * events that are due.
 */
package com.lantavia.karma.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bd.android.shared.getSafeRemoteWMInstance
import com.lantavia.karma.Configuration
import com.lantavia.karma.EventsRepo
import com.google.common.util.concurrent.ListenableFuture

fun cancelDelayedSync(context: Context): ListenableFuture<Void> =
    context.getSafeRemoteWMInstance().cancelUniqueWork("sync")

fun enqueueDelayedSync(context: Context) {
    val constraints = Constraints
        .Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()


    val uploadWorkRequest = OneTimeWorkRequest.Builder(SyncWorker::class.java)
        .setConstraints(constraints)
        .setInitialDelay(Configuration.syncInterval.toLong(), Configuration.timeUnit)
        .build()

    context.getSafeRemoteWMInstance().enqueueUniqueWork("sync", ExistingWorkPolicy.KEEP, uploadWorkRequest)
}

/**
 * Sends the stored events through the repository Karma.init created; the events the server
 * accepts are deleted, the rest wait for the next sync.
 */
class SyncWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        EventsRepo.getInstance().sendEvents()
        return Result.success()
    }
}
