/*
 * Holds an engagement notification's next trigger time, scheduling state, content settings and
 * optional payload, and converts it to and from JSON through the supplied moshi parameter.
 */
package com.lantavia.evrovio.model.settings.common.notification

import com.lantavia.evrovio.model.notifications.NotificationPayload
import qw.u_2

data class EngagementNotificationSettingsWrapper(
    val nextTriggerTimestamp: Long,
    val hasAlreadyBeenTriggered: Boolean? = null,
    val schedulingState: EngagementNotificationState? = null,
    val notificationSettings: NotificationSettings,
    val notificationPayload: NotificationPayload? = null
) {
    fun toJson(moshi: u_2): String {
        return moshi.c(EngagementNotificationSettingsWrapper::class.java)
            .toJson(this)
    }

    companion object {
        /**
         * The result is nullable, so callers must handle a null from fromJson.
         */
        fun fromJson(json: String, moshi: u_2): EngagementNotificationSettingsWrapper? =
            moshi.c(EngagementNotificationSettingsWrapper::class.java)
                .fromJson(json)
    }
}
