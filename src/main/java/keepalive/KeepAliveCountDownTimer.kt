/*
 * Counts down the remaining schedule time in one-minute ticks. When it finishes, it hands control
 * back to KeepAliveService.callPingAndReschedule, which sends the next ping and starts a new
 * timer.
 */
package keepalive

import android.os.CountDownTimer
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Ticks every minute and triggers the next ping call when it finishes.
 */
internal class KeepAliveCountDownTimer(
    millisInFuture: Long,
    private val service: KeepAliveService
) :
    CountDownTimer(millisInFuture, 60000) {
    /**
     * Ticks only log; they trigger no work.
     */
    override fun onTick(p0: Long) {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - CountDownTimer - onTick - minutes watcher")
    }

    override fun onFinish() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - CountDownTimer - onFinish - callPingAndReschedule")
        service.callPingAndReschedule()
    }
}
