/*
 * Lists the scheduling states an engagement notification can be in.
 */
package com.lantavia.evrovio.model.settings.common.notification

enum class EngagementNotificationState() {
    SCHEDULED,
    PAUSED,
    CANCELED,
    TRIGGERED
}
