/*
 * Shows one notification of the autofill save flow, replacing any earlier one with the same id.
 */
package app.autofill.notify

import android.app.PendingIntent
import android.content.Context

interface NotificationDisplayer {
    fun displayNotification(
        context: Context,
        uniqueId: Int,
        title: String,
        message: String,
        action: PendingIntent? = null,
    )
}
