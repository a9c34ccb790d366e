/*
 * Tracks which Service classes the app marks as running and uses that set to refuse a second
 * foreground start of the same class, reporting each refusal. It also tells whether the app's own
 * process is in the foreground.
 */
package com.bd.android.shared.services

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.os.Build
import com.bd.android.shared.BDUtils
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Manager responsible for tracking services and for limiting service restarts
 */
public object ForegroundServiceManager {
    private const val TAG = "ForegroundServiceManager"

    /**
     * Thread-safe set keyed by class, so adding the same class twice keeps one entry and a single
     * remove clears it, no matter how many instances called add.
     */
    private val runningServiceClasses: CopyOnWriteArraySet<Class<out Service>> = CopyOnWriteArraySet()

    public fun addRunningService(service: Service) = addRunningService(service.javaClass)

    public fun removeRunningService(service: Service) = removeRunningService(service.javaClass)

    public fun addRunningService(serviceClass: Class<out Service>) {
        runningServiceClasses.add(serviceClass)
    }

    public fun removeRunningService(serviceClass: Class<out Service>) {
        runningServiceClasses.remove(serviceClass)
    }

    public fun isServiceRunning(serviceClass: Class<out Service>): Boolean =
        runningServiceClasses.contains(serviceClass)

    /**
     * A refusal is both logged and reported to Firebase as a Throwable before returning false; any
     * class not in the set is allowed.
     */
    public fun canStartForegroundService(context: Context, serviceClass: Class<out Service>): Boolean {
        if(isServiceRunning(serviceClass)) {
            BDUtils.logDebugDebug("ForegroundServiceManager", "Cannot start service=${serviceClass.name}. Service is already running.")
            BDUtils.reportToFirebase(Throwable("$TAG: cannot start foreground service, already running: ${serviceClass.name}"))
            return false
        }
        return true
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public fun isAppInForeground(context: Context): Boolean {
        // Returns false when the service or the process list is unavailable, or when no process
        // has the package's name; only IMPORTANCE_FOREGROUND counts as foreground.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val runningAppProcessInfoList = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName

        return runningAppProcessInfoList.find {
            it.processName == packageName
        }?.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
