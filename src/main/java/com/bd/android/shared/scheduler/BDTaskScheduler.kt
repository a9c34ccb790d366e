/*
 * Runs a task later by broadcasting its action to the app (with the task's payload string in the
 * "payload" extra), through AlarmManager: a one-off task once after its delay, a periodic task
 * every interval from one interval (or its initial delay) on. A task is named by its action; a
 * one-off and a periodic task of the same action are kept apart. With replaceCurrent unset, a
 * task that is already scheduled is left as it is. Inexact tasks let the system batch them (the
 * flex a caller gives is left to that batching); exact ones fire on time. The job id a caller
 * gives is not needed to find a task again.
 */
package com.bd.android.shared.scheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class BDTaskScheduler private constructor(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun pendingIntent(action: String, kind: Int, payload: String?, flags: Int): PendingIntent? {
        val intent = Intent(action).setPackage(context.packageName)
        if (payload != null) intent.putExtra("payload", payload)
        return PendingIntent.getBroadcast(context, kind, intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun isScheduled(action: String, kind: Int): Boolean =
        pendingIntent(action, kind, null, PendingIntent.FLAG_NO_CREATE) != null

    fun scheduleOneOffTask(jobId: Int, action: String, payload: String?, delaySeconds: Long,
                           replaceCurrent: Boolean, exact: Boolean) {
        if (!replaceCurrent && isScheduled(action, ONE_OFF)) return
        val pi = pendingIntent(action, ONE_OFF, payload, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        val at = SystemClock.elapsedRealtime() + delaySeconds * 1000
        if (exact) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi)
        }
    }

    fun schedulePeriodicTask(jobId: Int, action: String, payload: String?, intervalSeconds: Long,
                             flexSeconds: Long, replaceCurrent: Boolean, exact: Boolean) {
        schedulePeriodic(action, payload, intervalSeconds, intervalSeconds, replaceCurrent, exact)
    }

    /**
     * Periodic task whose first run comes after initialDelaySeconds rather than a full period.
     */
    fun schedulePeriodicTaskRelease(jobId: Int, action: String, payload: String?, initialDelaySeconds: Long,
                                    periodSeconds: Long, replaceCurrent: Boolean, exact: Boolean) {
        schedulePeriodic(action, payload, initialDelaySeconds, periodSeconds, replaceCurrent, exact)
    }

    private fun schedulePeriodic(action: String, payload: String?, firstSeconds: Long, periodSeconds: Long,
                                 replaceCurrent: Boolean, exact: Boolean) {
        if (!replaceCurrent && isScheduled(action, PERIODIC)) return
        val pi = pendingIntent(action, PERIODIC, payload, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        val first = SystemClock.elapsedRealtime() + firstSeconds * 1000
        if (exact) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, periodSeconds * 1000, pi)
        } else {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, periodSeconds * 1000, pi)
        }
    }

    fun cancelOneOffTask(action: String) = cancel(action, ONE_OFF)

    fun cancelPeriodicTask(action: String) = cancel(action, PERIODIC)

    fun hasScheduledPeriodicTask(action: String): Boolean = isScheduled(action, PERIODIC)

    private fun cancel(action: String, kind: Int) {
        pendingIntent(action, kind, null, PendingIntent.FLAG_NO_CREATE)?.let {
            alarmManager.cancel(it)
            it.cancel()
        }
    }

    companion object {
        private const val ONE_OFF = 1
        private const val PERIODIC = 2

        @Volatile
        private var instance: BDTaskScheduler? = null

        @JvmStatic
        fun getInstance(context: Context): BDTaskScheduler =
            instance ?: synchronized(this) {
                instance ?: BDTaskScheduler(context.applicationContext).also { instance = it }
            }
    }
}
