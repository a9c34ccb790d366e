/*
 * Gives the scanner SDK the foreground notification and its id from the EvroVio provider's
 * configuration, read again on every call, so a changed config shows on the next request.
 */
package app.scanner

import android.app.Notification
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.scanner.IForegroundNotificationManager

object ForegroundNotificationManager : IForegroundNotificationManager {

    override val notification: Notification?
        get() = EvroVioProvider.config?.foregroundNotification?.getNotification()

    // falls back to 9999 when no foreground notification is configured
    override val notificationId: Int
        get() = (EvroVioProvider.config?.foregroundNotification?.id) ?: 9999
}
