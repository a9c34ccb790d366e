/*
 * Contract for supplying the foreground notification and the id it is shown under.
 */
package com.lantavia.scanner

import android.app.Notification

interface IForegroundNotificationManager {
    val notification: Notification?

    val notificationId: Int
}
