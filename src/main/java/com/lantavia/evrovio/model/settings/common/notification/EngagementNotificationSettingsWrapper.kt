/*
 * Holds an engagement notification's next trigger time, scheduling state, content settings and
 * optional payload, and converts it to and from JSON through the supplied moshi parameter.
 */
package com.lantavia.evrovio.model.settings.common.notification

import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.squareup.moshi.Moshi

data class EngagementNotificationSettingsWrapper(
    val nextTriggerTimestamp: Long,
    val hasAlreadyBeenTriggered: Boolean? = null,
    val schedulingState: EngagementNotificationState? = null,
    val notificationSettings: NotificationSettings,
    val notificationPayload: NotificationPayload? = null
) {
    fun toJson(moshi: Moshi): String {
        return moshi.adapter(EngagementNotificationSettingsWrapper::class.java)
            .toJson(this)
    }

    companion object {
        /**
         * The result is nullable, so callers must handle a null from fromJson.
         */
        fun fromJson(json: String, moshi: Moshi): EngagementNotificationSettingsWrapper? =
            moshi.adapter(EngagementNotificationSettingsWrapper::class.java)
                .fromJson(json)
    }
}
