/*
 * Turns failed app-unlock events into a security notification. processEvent routes only the
 * EVT_APP_UNLOCK event name to handleOnAppUnlockAction, which decodes the event container, skips
 * successful attempts and builds the notification text. The text depends on whether the app name
 * resolves and whether a photo is attached. The payload is serialized, emitted to the in-app
 * stream through the caller's emitter and embedded in the pending intent. The system notification
 * is then handed to the notifications manager, which shows it depending on user preference. A
 * mutex serializes concurrent unlock events, and the direct event-transform methods always throw.
 */
package com.lantavia.evrovio.applock.bridge.event_handler

import android.app.Notification
import android.content.Context

import app.config.service.AppConfigService

import com.lantavia.applock.sdk.commands.APP_LOCK
import com.lantavia.applock.sdk.commands.UnlockType
import com.lantavia.evrovio.applock.internal.model.notifications.AppLockUnlockAttemptNotificationPayload
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AppLockEventHandler
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.resolveAppNameByPackage
import com.lantavia.evrovio.util.notifications.createNotification
import com.lantavia.evrovio.util.notifications.createNotificationPendingIntent

import com.squareup.moshi.Moshi

import notifications4.NotificationEmitter

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import resources.AppStrings
import android.app.NotificationManager

internal class AppLockEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: NotificationEmitter,
    private val appConfigService: AppConfigService,
) : AppLockEventHandler {

    private val mutex = Mutex()

    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return when (event) {
            is APP_LOCK.EVT_APP_UNLOCK -> true
            else -> false
        }
    }

    override suspend fun processEvent(eventName: String, payload: String, isForeground: Boolean, eventEmitter: (EventContainerModel, Boolean) -> Unit) {
        when (eventName) {
            // The match is on the Java binary class name of the event type, so eventName must be
            // that fully qualified name. Any other name is ignored without logging.
            APP_LOCK.EVT_APP_UNLOCK::class.java.name -> {
                handleOnAppUnlockAction(payload, eventEmitter)
            }
        }
    }

    /**
     * This always throws, so this handler can only be driven through isSupportedEvrovioSdkEvent and
     * processEvent.
     */
    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(
        event: Events,
        isForegroundEventsDataFlow: Boolean?,
    ): Boolean {
        throw IllegalAccessException("AppLockEventHandler - shouldSendEventToApp - not supported")
    }

    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("AppLockEventHandler - transformEventAndWrapWithEventContainerModel - not supported")
    }

    override val isSupportedEventHandler: Boolean
        get() = true

    // The mutex makes sure only one unlock attempt notification flow is handled at a time.
    private suspend fun handleOnAppUnlockAction(
        eventJson: String,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ) {
        mutex.withLock {
            runCatching {
                // A null parse result returns from the whole function, and withLock still releases
                // the mutex. A parse exception is caught by runCatching and logged instead.
                val eventModel = moshi.adapter(EventContainerModel::class.java).fromJson(eventJson) ?: return
                // The cast assumes the container holds an EVT_APP_UNLOCK. Any other event throws
                // ClassCastException, which onFailure logs.
                val data = (eventModel.event as APP_LOCK.EVT_APP_UNLOCK)

                // A true status is a successful unlock, which produces no notification at all.
                if (data.status) {
                    DebugLogger.i(PLUGIN_TAG + " handleOnAppUnlockAction", "skipping handling successful unlock attempt")
                    return@runCatching
                }

                createOrUpdateAppLockUnlockAttemptNotification(
                    context = context,
                    eventEmitter = eventEmitter,
                    packageName = data.packageName,
                    photoDetails = data.photoDetails,
                    unlockType = data.unlockType
                )?.let { (notification, notificationId) ->
                    evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
                        context = context,
                        notification = notification,
                        notificationId = notificationId
                    )
                }

            }.onFailure { ex ->
                DebugLogger.e(PLUGIN_TAG + " handleOnAppUnlockAction", "failed", ex)
            }
        }
    }

    private fun createOrUpdateAppLockUnlockAttemptNotification(
        context: Context,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
        packageName: String,
        photoDetails: PhotoDetails?,
        unlockType: UnlockType,
    ): Pair<Notification, Int>? {
        val appNameOrPackageName = resolveAppNameByPackage(context, packageName)

        // Sometimes resolveAppNameByPackage can return same input if app name was not found.
        val appNameOrNull = if (appNameOrPackageName == packageName) null else appNameOrPackageName

        // For example, an unresolved name gives the unknown-app message. A resolved name with
        // photoDetails gives the intruder selfie message, and a resolved name without a photo
        // gives the plain unlock-attempt message, both formatted with the name.
        val branchedContentMessage = when {
            appNameOrNull == null -> context.getString(AppStrings.unlockAttemptUnknownAppMessage)
            photoDetails != null -> {
                // intruder selfie
                context.getString(AppStrings.intruderSelfieMessage, appNameOrNull)
            }
            else -> {
                context.getString(AppStrings.unlockAttemptMessage, appNameOrNull)
            }
        }

        // Every attempt reuses id 37 for the in-app payload, the returned pair and the system
        // notification, so all attempts share one identifier.
        val settings = NotificationSettings(
            id = 37,
            title = appConfigService.getAppConfig().appName + " " + context.getString(AppStrings.unlockAttemptTitleSuffix),
            message = branchedContentMessage,
            channelSettings = createDefaultNotificationChannelSettings(
                context = context,
                type = NotificationChannelType.SECURITY,
                appConfig = appConfigService.getAppConfig()
            )
        )

        // The inner payload is serialized on its own and stored as a string in
        // NotificationPayload.data, so readers must decode it twice.
        val customPayload = AppLockUnlockAttemptNotificationPayload(
            packageName = packageName,
            hasIntruderSelfie = photoDetails != null,
            unlockType = unlockType
        )

        val adaptedPayload = moshi
            .adapter(AppLockUnlockAttemptNotificationPayload::class.java)
            .toJson(customPayload)

        val notificationPayload = NotificationPayload(
            id = settings.id,
            timestamp = System.currentTimeMillis().toString(),
            data = adaptedPayload
        )

        val adaptedNotificationPayload = moshi
            .adapter(NotificationPayload::class.java)
            .toJson(notificationPayload)

        // The in-app payload is emitted before the system notification is built, so it is sent
        // even when createNotification returns null.
        inAppNotificationsManager.emitPayload(notificationPayload, eventEmitter)

        val notification = createNotification(
            context = context,
            notificationTitle = settings.title,
            notificationMessage = settings.message,
            channelSettings = settings.channelSettings,
            pendingIntent = createNotificationPendingIntent(
                context = context,
                requestCode = 500,
                notificationPayloadJson = adaptedNotificationPayload
            ),
            channelImportance = NotificationManager.IMPORTANCE_MAX
        )?.apply { visibility = Notification.VISIBILITY_PUBLIC }
        // A null notification yields null, so the caller skips showing anything.
        return notification?.let { it to settings.id }
    }
}
