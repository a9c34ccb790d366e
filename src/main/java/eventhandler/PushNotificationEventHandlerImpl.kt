/*
 * Parses push notification JSON into an EventContainerModel and routes the contained
 * EvrovioPushNotification by its appFields.event value: new-device events go to the common
 * notification manager, and need-more-time and device-stale events go to the management manager
 * when it reports support. Parsing and routing are bracketed by lock and unlock calls on mutex,
 * and every failure is logged rather than thrown. Separately, shouldSendEventToApp gates which
 * push events reach the app.
 */
package eventhandler

import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PushNotificationEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.notifications.CommonNotificationManager
import com.lantavia.evrovio.bridge.sdkmodules.notifications.ManagementNotificationManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.model.push.PushPayloadEventType
import com.lantavia.evrovio.model.push.PushPayloadTopicType
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import kotlinx.coroutines.sync.Mutex
import com.squareup.moshi.Moshi

/**
 * This class handles push NCC notifications and emits events according to the
 * notification type (common or management push notification).
 *
 * @param moshi the moshi converter used for JSON serialization / deserialization
 * @param commonNotificationManager the notification manager that deals with common
 *                                  push notifications
 * @param managementNotificationManager the notification manager that deals with
 *                                      management push notifications
 */
internal class PushNotificationEventHandlerImpl(
    private val moshi: Moshi,
    private val commonNotificationManager: CommonNotificationManager,
    private val managementNotificationManager: ManagementNotificationManager
) : PushNotificationEventHandler {

    private val mutex: Mutex = Mutex()

    override fun isSupportedEvrovioSdkEvent(event: Events) = event is EvrovioPushNotification

    override val isSupportedEventHandler: Boolean
        get() = true

    override suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        // The id must equal the fully qualified Java class name of EvrovioPushNotification; any
        // other id is ignored silently.
        if (eventId == EvrovioPushNotification::class.java.name) {
            handlePushAction(eventModelJson, eventEmitter)
        }
    }

    /**
     * Never returns null despite the nullable type; the timestamp is the wall-clock time taken
     * when this wrapping happens.
     */
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        return EventContainerModel(
            timestamp = System.currentTimeMillis(),
            event = event
        )
    }

    override fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean?): Boolean {
        // The cast throws ClassCastException for any event that is not an EvrovioPushNotification.
        return isNotificationAllowed(event as EvrovioPushNotification, isForegroundEventsDataFlow)
    }

    private fun isNotificationAllowed(
        notification: EvrovioPushNotification,
        isForegroundEventsDataFlow: Boolean?
    ): Boolean {
        // E.g. a flag of true and a topic other than the NOTIFICATION type gives true; a flag of
        // false or null gives false whatever the topic.
        return isForegroundEventsDataFlow == true && notification.appFields.topic != PushPayloadTopicType.NOTIFICATION.type
    }

    private suspend fun handlePushAction(eventModelJson: String, eventEmitter: (EventContainerModel, Boolean) -> Unit) {
        // The finally below pairs unlock(null) with this lock(null), so unlock runs on every exit,
        // including the early return after a parse failure and any caught exception.
        mutex.lock(null)
        try {
            try {
                val evrovioEvents = moshi.adapter(EventContainerModel::class.java)
                    .fromJson(eventModelJson)
                // A null parse result and an event of another type both end here as null.
                val notification = evrovioEvents?.event as? EvrovioPushNotification
                if (notification == null) {
                    DebugLogger.w(PLUGIN_TAG, "handlePushAction - failed to parse json: $eventModelJson")
                    return
                }
                // Events are matched by their type string; the two management branches are
                // identical, and when the manager reports no support the notification is dropped
                // without a log.
                if (notification.appFields.event == PushPayloadEventType.NEW_DEVICE.type) {
                    commonNotificationManager.handleCommonPushNotifications(
                        pushNotification = notification,
                        eventEmitter = eventEmitter
                    )
                } else if (notification.appFields.event == PushPayloadEventType.NCC_NEED_MORE_TIME_EVENT.type) {
                    // Handling management notification
                    if (managementNotificationManager.isSupportedNotificationManager()) {
                        managementNotificationManager.handleManagementPushNotifications(
                            pushMessage = notification,
                            eventEmitter = eventEmitter
                        )
                    }
                } else if (notification.appFields.event == PushPayloadEventType.NCC_DEVICE_STALE.type) {
                    // Handling management notification
                    if (managementNotificationManager.isSupportedNotificationManager()) {
                        managementNotificationManager.handleManagementPushNotifications(
                            pushMessage = notification,
                            eventEmitter = eventEmitter
                        )
                    }
                } else {
                    // Only events outside the three handled types reach this warning, which prints
                    // the notificationType from notificationParams, possibly null.
                    DebugLogger.w(PLUGIN_TAG, "Found unsupported notificationType: ${notification.appFields.notificationParams?.notificationType}")
                }
            } catch (e: Throwable) {
                // Catching Throwable means parse errors and exceptions from either manager are
                // logged and never reach the caller.
                DebugLogger.e(PLUGIN_TAG + " handlePushAction", "failed", e)
            }
        } finally {
            mutex.unlock(null)
        }
    }
}
