/*
 * Wraps a notification payload in an in-app payload event stamped with the current time and hands
 * it synchronously to the caller's emitter. Both the event's cloud field and the cloud argument
 * are false, so the callback decides how the event is delivered.
 */
package notifications4

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.in_app_notifications.events.OPInAppNotificationPayloadEvent
import com.lantavia.evrovio.model.notifications.NotificationPayload

class NotificationEmitter {

    fun emitPayload(
        payload: NotificationPayload,
        eventEmitter: (containerModel: EventContainerModel, cloud: Boolean) -> Unit
    ) {
        val event = EventContainerModel(
            isHandled = false,
            timestamp = System.currentTimeMillis(),
            event = OPInAppNotificationPayloadEvent(payload)
        )

        eventEmitter(event, false)
    }
}
