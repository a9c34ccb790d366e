/*
 * Mutable options that PushDispatcher reads to choose its log, toast and notification outputs.
 */
package push

import android.widget.TextView

class PushConfig {
    var logView: TextView? = null
    var toastEnabled = false
    var toastDuration = 0
    var historySize = 0
    var channelId: String? = null
}
