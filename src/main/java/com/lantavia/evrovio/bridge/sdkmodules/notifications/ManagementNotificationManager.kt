/*
 * Handles the management push notifications (a device needing more time, a stale device) when the
 * management SDK is there.
 */
package com.lantavia.evrovio.bridge.sdkmodules.notifications

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.EvrovioPushNotification

interface ManagementNotificationManager {
    fun isSupportedNotificationManager(): Boolean

    fun handleManagementPushNotifications(
        pushMessage: EvrovioPushNotification,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    )
}
