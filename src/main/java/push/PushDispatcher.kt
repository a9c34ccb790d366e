/*
 * Turns each received push text into up to three independent outputs chosen by PushConfig: a
 * newest-first log shown in a TextView, a toast posted on the main thread, and a system
 * notification on a configured channel. Log lines are kept in a bounded deque. Long toast
 * durations are covered by showing the toast again on a timer.
 */
package push

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.notifications.NotificationsUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.ArrayDeque

internal class PushDispatcher(private val config: PushConfig) {
    private var mainHandler: Handler? = null
    private val history = ArrayDeque<String>()

    fun onPushReceived(rawText: String, ctx: Context) {
        if (config.historySize> 0 && config.logView != null) {
            appendToLog("Push=$rawText")
        }
        if(config.toastEnabled) {
            postToast(rawText, ctx)
        }
        config.channelId?.let { showNotification(rawText, ctx, it) }
    }

    fun appendToLog(rawText : String) {
        // Keeps at most historySize entries, newest first: with size 3, pushes A, B, C and D leave
        // D, C, B, and the view shows those three in that order, each followed by a separator
        // line.
        if (history.size == config.historySize) {
            history.removeLast()
        }
        history.addFirst(rawText)

        val allByNewest = StringBuilder()
        for (rawTextFromHistory: String in history) {
            allByNewest.append(rawTextFromHistory).append("\n-----\n")
        }
        config.logView?.text = allByNewest.toString()
    }

    @SuppressLint("MissingPermission")
    fun showNotification(rawText: String, ctx: Context, channelId: String) {
        if (NotificationsUtils.hasNotificationsEnabled(ctx)) {
            val builder = NotificationCompat.Builder(ctx, channelId)
            builder.setSubText("NewPushReceived")
                .setStyle(NotificationCompat.BigTextStyle().bigText(rawText))
                .setShowWhen(true)
            val notificationSender = NotificationManagerCompat.from(ctx)
            notificationSender.notify(System.currentTimeMillis().toInt(), builder.build())
        }
    }

    fun postToast(text: String, ctx: Context) {
        // The handler is created lazily on first use and then reused, and posting to the main
        // looper lets toasts be requested from any thread.
        if (mainHandler == null) {
            mainHandler = Handler(Looper.getMainLooper())
        }

        mainHandler?.post {
            showToast(ctx, text)
        }
    }

    private fun showToast(context: Context, text: String) {
        val toastDurationMs = config.toastDuration.toLong()
        if(toastDurationMs > 3500) {
            // repeat the toast every 3.5 seconds until the configured duration has passed
            ToastTimer(context, text, toastDurationMs).start()
        } else {
            SharedUtils.makeToast(context, text, true, false)
        }
    }

    private class ToastTimer(private val context: Context, private val text: String,
            millisInFuture: Long) :
            CountDownTimer(millisInFuture, 3500) {
        override fun onTick(millisUntilFinished: Long) {
            SharedUtils.makeToast(context, text, true, false)
        }

        override fun onFinish() {

        }
    }
}
