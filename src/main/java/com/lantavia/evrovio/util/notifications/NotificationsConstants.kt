/*
 * Holds the small-icon resource used by default in the notification builders.
 */
package com.lantavia.evrovio.util.notifications

import resources.R

object NotificationsConstants {
    val defaultNotificationResourceId = R.drawable.notification_app_logo
}
