/*
 * Handles the scheduled daily keep-alive broadcast. It sends the event only when
 * ProductKeepAliveHandler's minimum interval has passed, and otherwise reports the skip to the
 * crash reporter.
 */
package com.lantavia.karma.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.SharedUtils

class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }
        // Any other action is ignored. This action is the one that scheduleKeepAliveRequest
        // registers.
        if (intent.action == ProductKeepAliveHandler.ACTION_DAILY_KEEP_ALIVE) {
            if (ProductKeepAliveHandler.canTrackKeepAlive()) {
                ProductKeepAliveHandler.trackProductKeepAlive(context)
            } else {
                SharedUtils.getCrashReporter()?.report(Exception("Skipping keep alive karma event"))
            }
        }
    }
}
