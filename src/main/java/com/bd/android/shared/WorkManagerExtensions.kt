/*
 * WorkManager for code that may run before the app configured it (a receiver or worker started
 * first): when WorkManager is not initialized yet, it is initialized with the default
 * configuration, and then handed out. The remote one is the multi-process WorkManager of the same
 * app.
 */
package com.bd.android.shared

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.multiprocess.RemoteWorkManager

object WorkManagerUtilsKt {

    @JvmStatic
    fun getSafeWMInstance(context: Context): WorkManager =
        try {
            WorkManager.getInstance(context)
        } catch (e: IllegalStateException) {
            WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
            WorkManager.getInstance(context)
        }

    @JvmStatic
    fun getSafeRemoteWMInstance(context: Context): RemoteWorkManager {
        getSafeWMInstance(context)
        return RemoteWorkManager.getInstance(context)
    }
}

fun Context.getSafeWMInstance(): WorkManager = WorkManagerUtilsKt.getSafeWMInstance(this)

fun Context.getSafeRemoteWMInstance(): RemoteWorkManager = WorkManagerUtilsKt.getSafeRemoteWMInstance(this)
