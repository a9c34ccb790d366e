/*
 * Turns account privacy "periodic check completed" events into an in-app payload and a system
 * notification. processEvent dispatches by class name to handleOnScanCompletedAction. That method,
 * under a mutex, drops events arriving within a second of the last processed one and events
 * covered by a data privacy subscription. It then parses the JSON and lets
 * createOrUpdateScanCompletedNotification build a notification, which the notifications manager
 * shows depending on user preference. The only shared mutable state is
 * lastProcessedEventTimestamp, which is read and written only while the mutex is held.
 */
package com.lantavia.evrovio.accountprivacy.bridge.event_handler

import android.app.Notification
import android.content.Context
import app.config.service.AppConfigService
import app.prefs.PreferencesStore
import resources.AppStrings
import com.lantavia.accountprivacy.sdk.commands.ACCOUNT_PRIVACY
import com.lantavia.evrovio.accountprivacy.internal.model.notifications.AccountPrivacyScanNotificationPayload
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AccountPrivacyEventHandler
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.AppMode
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SubscriptionUtils
import com.lantavia.evrovio.util.notifications.createNotification
import com.lantavia.evrovio.util.notifications.createNotificationPendingIntent
import com.squareup.moshi.Moshi
import notifications4.NotificationEmitter
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume

/**
 * Only processEvent and isSupportedEvrovioSdkEvent do real work;
 * transformEventAndWrapWithEventContainerModel and shouldSendEventToApp always throw.
 */
class AccountPrivacyEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val appConfigService: AppConfigService,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: NotificationEmitter,
    private val settingsStoreManager: PreferencesStore,
    private val subscriptionsService: SubscriptionsService
) : AccountPrivacyEventHandler {

    /**
     * Makes the duplicate check and the timestamp update in handleOnScanCompletedAction one atomic
     * step, so two events arriving together cannot both pass the one-second window.
     */
    private val mutex = Mutex()
    /**
     * Wall-clock time of the last event that passed both skip checks; it stays null until then, so
     * the first event is never dropped as a duplicate.
     */
    private var lastProcessedEventTimestamp: Long? = null
    /**
     * An event is processed only if strictly more than this many milliseconds have passed: with
     * the last event at 10_000, one at 11_000 gives 1000, which is not greater, so it is skipped,
     * while 11_001 is processed.
     */
    private val minTimeDifferenceInMillisBetweenEventsProcessing = 1000L

    override suspend fun processEvent(
        eventClassname: String,
        eventJson: String,
        fromNotDefinedSource: Boolean,
        eventEmitter: (eventContainerModel: EventContainerModel, enforceFeaturesEnabledCheck: Boolean) -> Unit
    ) {
        // Any class name other than the periodic-check event is ignored without logging.
        when (eventClassname) {
            // Matches against Class.getName, so the caller must pass the fully qualified JVM name
            // of the event class.
            ACCOUNT_PRIVACY.EVT_ON_PERIODIC_CHECK_COMPLETED::class.java.name -> {
                handleOnScanCompletedAction(eventJson, context, eventEmitter)
            }
        }
    }

    /**
     * Always throws IllegalAccessException; callers must not route events through this handler for
     * wrapping.
     */
    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? =
        throw IllegalAccessException("AccountPrivacyEventHandler - transformEventAndWrapWithEventContainerModel - not supported")

    override val isSupportedEventHandler: Boolean = true

    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return when (event) {
            is ACCOUNT_PRIVACY.EVT_ON_PERIODIC_CHECK_COMPLETED -> {
                // The event counts as supported only when the stored app mode selection differs
                // from the CHILD mode value.
                settingsStoreManager.getAppModeSelection() != AppMode.CHILD.value
            }
            else -> false
        }
    }

    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(
        event: Events,
        isForegroundEventsDataFlow: Boolean?
    ): Boolean {
        // Always throws, whatever the arguments.
        throw IllegalAccessException("AccountPrivacyEventHandler - shouldSendEventToApp - not supported")
    }

    private suspend fun handleOnScanCompletedAction(
        eventJson: String,
        context: Context,
        eventEmitter: (eventContainerModel: EventContainerModel, enforceFeaturesEnabledCheck: Boolean) -> Unit
    ) {
        // withLock releases the mutex on every early return and on exceptions as well.
        mutex.withLock {
            // Failures in parsing, the cast and notification building are logged here and
            // swallowed, so processEvent never throws from this path.
            try {
                if (!shouldProcessNewEvent()) {
                    DebugLogger.i(
                        "$PLUGIN_TAG handleOnScanCompletedAction",
                        "skipping handling duplicate event: $eventJson"
                    )
                    return
                }

                // Runs after the duplicate check and before the timestamp is recorded, so an event
                // skipped for the subscription does not restart the one-second window.
                if (shouldSkipEventForDataPrivacySubscription()) {
                    DebugLogger.i(
                        "$PLUGIN_TAG handleOnScanCompletedAction",
                        "skipping event - dip module enabled and dataprivacy subscription active"
                    )
                    return
                }

                // Recorded before parsing, so an event whose JSON parses to null or fails still
                // blocks others for the next second.
                lastProcessedEventTimestamp = System.currentTimeMillis()

                val eventContainerModelAdapter = moshi.adapter(EventContainerModel::class.java)
                // Moshi returns null for a JSON null literal; the method then ends without a
                // notification.
                val eventModel = eventContainerModelAdapter.fromJson(eventJson)
                    ?: return

                // If the wrapped event has another type, this cast throws ClassCastException,
                // which the catch below logs.
                val evt = eventModel.event as ACCOUNT_PRIVACY.EVT_ON_PERIODIC_CHECK_COMPLETED

                // A null result from createNotification ends processing here, after the in-app
                // payload has already been emitted.
                val (notification, notificationId) = createOrUpdateScanCompletedNotification(
                    context = context,
                    newLeaksFound = evt.newLeaksFound,
                    eventEmitter = eventEmitter
                ) ?: return

                evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
                    context = context,
                    notification = notification,
                    notificationId = notificationId
                )
            } catch (throwable: Throwable) {
                DebugLogger.e(
                    tag = "$PLUGIN_TAG handleOnScanCompletedAction",
                    message = "failed",
                    throwable = throwable
                )
            }
        }
    }

    /**
     * Returns the built notification together with its id, which also serves as the pending intent
     * request code.
     */
    private fun createOrUpdateScanCompletedNotification(
        context: Context,
        newLeaksFound: Boolean,
        eventEmitter: (eventContainerModel: EventContainerModel, enforceFeaturesEnabledCheck: Boolean) -> Unit
    ): Pair<Notification, Int>? {
        val notificationGroupId = if (newLeaksFound) {
            AppStrings.accountPrivacyNewLeaksFound
        } else {
            AppStrings.accountPrivacyNoNewLeaksFound
        }

        // Each outcome always uses the same id, and the two outcomes use different ids from each
        // other.
        val notificationId = if (newLeaksFound) {
            35
        } else {
            23
        }

        // Results with new leaks go to the SECURITY channel, all others to PROTECTION_STATUS.
        val notificationChannelType = if (newLeaksFound) {
            NotificationChannelType.SECURITY
        } else {
            NotificationChannelType.PROTECTION_STATUS
        }

        val notificationSettings = getAccountPrivacyNotificationSettings(
            notificationId = notificationId,
            notificationMessage = context.getString(notificationGroupId),
            notificationChannelType = notificationChannelType
        )

        val priority = if (newLeaksFound) {
            5
        } else {
            2
        }

        // The inner payload JSON carries only the newLeaksFound flag.
        val eventPayload = AccountPrivacyScanNotificationPayload(
            newLeaksFound = newLeaksFound
        )

        // Create payload
        val eventPayloadAdapter = moshi.adapter(AccountPrivacyScanNotificationPayload::class.java)
        val payloadJson = eventPayloadAdapter.toJson(eventPayload)

        // time is the current epoch milliseconds as a decimal string.
        val makePayload = NotificationPayload(
            id = notificationSettings.id,
            timestamp = System.currentTimeMillis().toString(),
            data = payloadJson
        )

        val notificationPayloadAdapter = moshi.adapter(NotificationPayload::class.java)
        // The whole NotificationPayload is serialized again so that it can travel inside the
        // pending intent.
        val notificationPayload = notificationPayloadAdapter.toJson(makePayload)

        // Emitted before the system notification is built, so in-app delivery happens even when
        // createNotification later returns null.
        inAppNotificationsManager.emitPayload(makePayload, eventEmitter)
        val pendingIntent = createNotificationPendingIntent(
            context = context,
            requestCode = notificationSettings.id,
            notificationPayloadJson = notificationPayload
        )

        return createNotification(
            context = context,
            notificationTitle = notificationSettings.title,
            notificationMessage = notificationSettings.message,
            channelSettings = notificationSettings.channelSettings,
            pendingIntent = pendingIntent,
            notificationPriority = priority,
            visibility = Notification.VISIBILITY_PUBLIC,
        )?.let { note ->
            Pair(note, notificationSettings.id)
        }
    }

    private fun shouldProcessNewEvent(): Boolean {
        return if (lastProcessedEventTimestamp == null) {
            true
        } else {
            val currentTimestamp = System.currentTimeMillis()
            // If the clock moves backwards, the difference is negative and the event is skipped.
            currentTimestamp - (lastProcessedEventTimestamp ?: Long.MAX_VALUE) > minTimeDifferenceInMillisBetweenEventsProcessing
        }
    }

    /**
     * Returns true only when partnerModules contains "dwm" and the parsed subscriptions include an
     * active "dataprivacy" subscription for the configured partner id; null partnerModules yields
     * false.
     */
    private suspend fun shouldSkipEventForDataPrivacySubscription(): Boolean {
        return if (appConfigService.getAppConfig().partnerModules?.contains("dwm") == true) {
            // Turns the callback-based listParsedSubscriptions into a suspension; the caller,
            // still holding the mutex, resumes when the callback fires.
            return suspendCancellableCoroutine { continuation ->
                subscriptionsService.listParsedSubscriptions {
                    // An empty subscription list resolves to false without consulting
                    // SubscriptionUtils.
                    if (it.isEmpty()) {
                        continuation.resume(false)
                    } else {
                        val isDataPrivacySubscriptionActive =
                            SubscriptionUtils.checkIsSubscriptionActive(
                                subscriptionType = "dataprivacy",
                                activeSubscriptions = it,
                                partnerId = appConfigService.getAppConfig().partnerId,
                                availableBehaviors = false
                            )
                        continuation.resume(isDataPrivacySubscriptionActive)
                    }
                }
            }
        } else {
            false
        }
    }

    /**
     * Builds the title from a resource formatted with the configured app name, and the channel
     * settings from the channel type and the current app config.
     */
    private fun getAccountPrivacyNotificationSettings(
        notificationId: Int,
        notificationMessage: String,
        notificationChannelType: NotificationChannelType
    ): NotificationSettings {
        val notificationTitle =
            context.getString(AppStrings.accountPrivacyNotificationTitle, appConfigService.getAppConfig().appName)

        val channelSettings = createDefaultNotificationChannelSettings(
            context = context,
            type = notificationChannelType,
            appConfig = appConfigService.getAppConfig(),
        )

        return NotificationSettings(
            id = notificationId,
            title = notificationTitle,
            message = notificationMessage,
            channelSettings = channelSettings
        )
    }
}
