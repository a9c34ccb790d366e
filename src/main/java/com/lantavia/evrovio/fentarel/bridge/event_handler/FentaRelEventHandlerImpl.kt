/*
 * Turns web protection domain-blocked events into an in-app payload and a system notification, and
 * ignores every other action. processEvent forwards only domain-blocked actions to
 * handleDomainBlockedAction. That method parses the JSON, drops a repeat of the same domain
 * arriving within one second, and records the new payload. It then builds the notification
 * content, emits the payload in-app, and hands the built notification to the notifications
 * manager. A mutex covers all of this per event, so the duplicate check and the update of the last
 * payload happen as one step.
 */
package com.lantavia.evrovio.fentarel.bridge.event_handler

import android.app.Notification
import android.content.Context
import resources.AppStrings
import app.config.service.AppConfigService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.FentaRelEventHandler
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.notifications.createNotification
import com.lantavia.evrovio.util.notifications.createNotificationPendingIntent
import com.lantavia.evrovio.fentarel.internal.model.notifications.FentaRelDomainBlockedNotificationPayload
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.EVT_DOMAIN_BLOCKED
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.EVT_ON_STATUS_CHANGE
import com.squareup.moshi.Moshi
import notifications4.NotificationEmitter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import android.app.NotificationManager

internal class FentaRelEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val appConfigService: AppConfigService,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: NotificationEmitter
) : FentaRelEventHandler {
    override val isSupportedEventHandler: Boolean get() {
        return true
    }

    /**
     * Only domain-blocked and status-change events are accepted, but processEvent acts on
     * domain-blocked alone.
     */
    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean =
        event is EVT_DOMAIN_BLOCKED || event is EVT_ON_STATUS_CHANGE

    // the mutex protects the internal variable lastProcessedDomainBlockedPayload
    private val mutex = Mutex()

    /**
     * Holds the domain and timestamp of the last handled block and is used only for duplicate
     * detection. It is read and written only inside mutex.withLock.
     */
    private var lastProcessedDomainBlockedPayload: FentaRelDomainBlockedNotificationPayload? =
        null
    private val minTimeDifferenceInMillisBetweenEventsProcessing = 1000L

    /**
     * Always throws, so this handler cannot serve callers that rely on this method or on
     * transformEventAndWrapWithEventContainerModel.
     */
    override fun shouldSendEventToApp(
        event: Events,
        isForegroundEventsDataFlow: Boolean?
    ): Boolean {
        throw IllegalAccessException("FentaRelEventHandlerImpl - shouldSendEventToApp - not supported")
    }

    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("FentaRelEventHandlerImpl - transformEventAndWrapWithEventContainerModel - not supported")
    }

    override suspend fun processEvent(
        action: String,
        eventJson: String,
        isForegroundEventsDataFlow: Boolean,
        eventEmitter: (event: EventContainerModel, isNewEventEmitter: Boolean) -> Unit
    ) {

        // The action string is matched against the fully qualified class name of
        // EVT_DOMAIN_BLOCKED. A status-change action therefore falls through and does nothing.
        if (action == EVT_DOMAIN_BLOCKED::class.java.name) {
            handleDomainBlockedAction(
                eventJson,
                context,
                eventEmitter
            )
        }
    }


    private suspend fun handleDomainBlockedAction(
        eventJson: String,
        context: Context,
        eventEmitter: (event: EventContainerModel, isNewEventEmitter: Boolean) -> Unit
    ) {
        // Holding the lock across parsing, the duplicate check and the notification work means two
        // concurrent events for one domain cannot both pass the check.
        mutex.withLock {
            try {
                // JSON that parses to null ends handling quietly, with no log.
                val eventContainerModel =
                    moshi.adapter(EventContainerModel::class.java).fromJson(eventJson)
                        ?: return@withLock

                // If the event is of another type, this cast throws, and the catch below logs the
                // failure.
                val domainBlockedEvent = eventContainerModel.event as EVT_DOMAIN_BLOCKED

                if (!shouldProcessNewDomainBlockedEvent(domainBlockedEvent)) {
                    DebugLogger.i(
                        "$PLUGIN_TAG handleFentaRelDomainBlockedAction",
                        "skipping handling duplicate event: $eventJson"
                    )

                    return@withLock
                }

                val domainBlockedPayload =
                    FentaRelDomainBlockedNotificationPayload(
                        domain = domainBlockedEvent.domain,
                        blockReason = domainBlockedEvent.threats,
                        timestamp = System.currentTimeMillis()
                    )
                // The payload is recorded before the notification is built, so a later failure
                // still suppresses repeats of this domain for one second.
                lastProcessedDomainBlockedPayload = domainBlockedPayload

                // A null result means no system notification was built, although the in-app
                // payload has already been emitted by then.
                createOrUpdateFentaRelDomainBlockedNotification(
                    context,
                    domainBlockedPayload,
                    eventEmitter
                )?.let { notificationData ->
                    evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
                        context,
                        notificationData.first,
                        notificationData.second
                    )
                }

            } catch (ex: Throwable) {
                // Every Throwable is logged and swallowed, so a failed event never propagates to
                // the caller of processEvent.
                DebugLogger.e("$PLUGIN_TAG handleFentaRelDomainBlockedAction", "failed", ex)
            }
        }
    }

    /**
     * Returns false only when the domain equals the last one and at most 1000 ms have passed. For
     * example, with the last block at 5000 ms, the same domain at 5800 gives 800 and is skipped,
     * while at 6001 it gives 1001 and is processed. A different domain is always processed.
     */
    private fun shouldProcessNewDomainBlockedEvent(newDomainBlockedEvent: EVT_DOMAIN_BLOCKED): Boolean {
        // check if the new domain is the same with previous processed domain
        // check if the time difference between these events is too small (lower than a threshold)
        // if is greater than the threshold process the event and display the notification instead
        return !(lastProcessedDomainBlockedPayload?.domain == newDomainBlockedEvent.domain &&
                (System.currentTimeMillis() - (lastProcessedDomainBlockedPayload?.timestamp
                    ?: Long.MAX_VALUE)) <= minTimeDifferenceInMillisBetweenEventsProcessing)
    }

    // one can be sure that this code is executed in a mutex
    private fun createOrUpdateFentaRelDomainBlockedNotification(
        context: Context,
        notificationPayload: FentaRelDomainBlockedNotificationPayload,
        eventEmitter: (event: EventContainerModel, isNewEventEmitter: Boolean) -> Unit
    ): Pair<Notification, Int>? {

        // The configured app name is prefixed to the localized title.
        val appName = appConfigService.getAppConfig().appName

        // Id 20 goes both into the in-app payload and into the pair returned with the
        // notification.
        val notificationSettings = NotificationSettings(
            id = 20,
            title = "$appName ${context.getString(AppStrings.domainBlockedNotificationTitle)}",
            message = context.getString(AppStrings.domainBlockedNotificationMessage),
            channelSettings = createDefaultNotificationChannelSettings(
                context,
                NotificationChannelType.SECURITY,
                appConfigService.getAppConfig()
            )
        )

        // The domain-blocked payload is serialized to JSON and nested as additionalPayload inside
        // the generic NotificationPayload.
        val notificationDomainBlockedJson = moshi
            .adapter(FentaRelDomainBlockedNotificationPayload::class.java)
            .toJson(notificationPayload)

        val payload = NotificationPayload(
            notificationSettings.id,
            System.currentTimeMillis().toString(),
            data = notificationDomainBlockedJson
        )

        // The full payload, including the nested JSON, is serialized again so it can travel in the
        // notification's pending intent.
        val notificationPayloadJson = moshi
            .adapter(NotificationPayload::class.java)
            .toJson(payload)

        // The in-app emission happens before the system notification is built, and it does not
        // depend on whether that build succeeds.
        inAppNotificationsManager.emitPayload(
            payload,
            eventEmitter
        )

        // The message string is used as a format pattern with the blocked domain as its argument.
        // The code passes 100 as the pending intent's first argument, and importance 5 and
        // visibility 1 as given.
        return createNotification(
            context = context,
            notificationTitle = notificationSettings.title,
            notificationMessage = String.format(
                notificationSettings.message,
                notificationPayload.domain
            ),
            channelSettings = notificationSettings.channelSettings,
            pendingIntent = createNotificationPendingIntent(
                context,
                100,
                notificationPayloadJson
            ),
            channelImportance = NotificationManager.IMPORTANCE_MAX,
            visibility = Notification.VISIBILITY_PUBLIC
        )?.let { Pair(it, notificationSettings.id) }
    }
}
