/*
 * Runs one delayed callback per token: startTimer stores a Runnable in the shared map and posts
 * it, and when the delay passes the runnable hands the token to the launcher; stopTimer takes it
 * back out and unposts it.
 */
package timer

import java.util.concurrent.TimeUnit
import androidx.work.RunnableScheduler
import app.work.TimeoutLauncher
import app.work.TimerToken

/**
 * Without a third argument the delay is 90 minutes, i.e. 5,400,000 ms.
 */
internal class TokenTimer @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: TimeoutLauncher,
    private val timeoutMs: Long = TimeUnit.MINUTES.toMillis(90L)
) {

    private val lock = Any()
    private val tokenRunnables = mutableMapOf<TimerToken, Runnable>()

    fun stopTimer(token: TimerToken) {
        synchronized(lock) {
            // The map is touched only under lock, while removeDelayed runs outside it; an unknown
            // token yields null, so nothing is removed.
            tokenRunnables.remove(token)
        }?.let { existingRunnable ->
            runnableScheduler.cancel(existingRunnable)
        }
    }

    fun startTimer(token: TimerToken) {
        val runnable = Runnable { onTimeout(token) }

        synchronized(lock) {
            tokenRunnables[token] = runnable
        }

        runnableScheduler.scheduleWithDelay(timeoutMs, runnable)
    }

    private fun onTimeout(token: TimerToken) {
        // Reason code 3 is reported to the launcher when the timeout elapses
        launcher.launch(token, 3)
    }
}
