/*
 * Handles the common push notifications (a new device added to the account).
 */
package com.lantavia.evrovio.bridge.sdkmodules.notifications

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.EvrovioPushNotification

interface CommonNotificationManager {
    fun handleCommonPushNotifications(
        pushNotification: EvrovioPushNotification,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    )
}
