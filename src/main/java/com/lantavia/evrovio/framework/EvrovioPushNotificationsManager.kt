/*
 * Filters incoming push payloads against a replaceable configuration and forwards the accepted
 * ones to the data-flow manager as events. A Bundle enters handlePushNotification and is dropped
 * if it is null or the user is logged out. It is then parsed from two JSON extras into an
 * EvrovioPushNotification and checked against the destinations and payload types held in
 * supportedPushNotificationsConfig. That config starts with every list empty, so nothing is
 * accepted and no extra destinations are registered until
 * initSupportedPushDestinationsAndPayloadTypes supplies one.
 */
package com.lantavia.evrovio.framework

import android.os.Bundle
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PushNotificationEventHandler
import com.lantavia.evrovio.datasource.services.commands.EvrovioCommonService
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.AppFields
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.model.push.PushNotificationsConfig
import com.lantavia.evrovio.model.push.PushPayloadEventType
import com.lantavia.evrovio.model.push.PushPayloadNotificationSubType
import com.lantavia.evrovio.model.push.PushPayloadNotificationType
import com.lantavia.evrovio.model.push.PushPayloadTopicType
import com.lantavia.evrovio.model.push.UserFields
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi
import app.dataflow.DataFlowManager
import notifications3.PushNotificationHandler
import org.json.JSONException

class EvrovioPushNotificationsManager(
    private val moshi: Moshi,
    private val loginService: LoginService,
    private val evrovioCommonService: EvrovioCommonService,
    private val dataFlowManager: DataFlowManager,
    private val pushNotificationEventHandler: PushNotificationEventHandler
) : PushNotificationHandler {

    /**
     * Replaced as a whole by initSupportedPushDestinationsAndPayloadTypes. With these empty lists
     * every find below returns null, so all notifications are rejected and offline registration is
     * skipped.
     */
    private var supportedPushNotificationsConfig = PushNotificationsConfig(
        listOf(),
        listOf(),
        listOf(),
        listOf(),
        listOf()
    )

    /**
     * A notification passes only if its connect target matches a configured destination and its
     * topic-specific type check also passes. A topic that maps to NOT_SUPPORTED fails whatever its
     * destination.
     */
    private fun isPushNotificationSupported(pushNotification: EvrovioPushNotification): Boolean {
        // deviceId and appId must both match on the same destination entry; an entry matching only
        // the deviceId does not count.
        val isSupportedDeviceId = supportedPushNotificationsConfig.supportedPushDestinations.find {
            (it.deviceId == pushNotification.appFields.connectTarget.deviceId) &&
                (it.appId == pushNotification.appFields.connectTarget.appId)
        } != null

        // The topic decides which fields are checked: NOTIFICATION topics use notificationParams,
        // EVENT topics use the event field, and the other field is ignored.
        val isSupportedByPayloadNotificationTypeAndSubType = when (
            PushPayloadTopicType.fromString(
                pushNotification.appFields.topic
            )
        ) {
            PushPayloadTopicType.NOTIFICATION -> {
                // notificationParams may be null, in which case null is passed to fromString for
                // both the type and the subtype.
                val notificationType = PushPayloadNotificationType.fromString(
                    pushNotification.appFields.notificationParams?.notificationType
                )
                val notificationSubType = PushPayloadNotificationSubType.fromString(
                    pushNotification.appFields.notificationParams?.notificationSubtype
                )
                isSupportedByPayloadNotificationTypeAndSubType(
                    notificationType,
                    notificationSubType
                )
            }

            PushPayloadTopicType.EVENT -> {
                val payloadEventType =
                    PushPayloadEventType.fromString(pushNotification.appFields.event)
                isSupportedByPayloadEventType(payloadEventType)
            }

            PushPayloadTopicType.NOT_SUPPORTED -> false
        }

        return isSupportedDeviceId && isSupportedByPayloadNotificationTypeAndSubType
    }

    private fun isSupportedByPayloadEventType(eventType: PushPayloadEventType): Boolean {
        val pushPayloadEventType = supportedPushNotificationsConfig
            .pushPayloadEventTypes
            .find { it == eventType }

        return pushPayloadEventType != null
    }

    /**
     * Type and subtype are looked up in separate lists, so any configured type pairs with any
     * configured subtype. For example, types [A, B] with subtypes [x, y] accept (A, x) and also
     * (B, x).
     */
    private fun isSupportedByPayloadNotificationTypeAndSubType(
        notificationType: PushPayloadNotificationType,
        notificationSubtype: PushPayloadNotificationSubType
    ): Boolean {
        val pushPayloadNotificationType = supportedPushNotificationsConfig
            .pushPayloadNotificationTypes
            .find { it == notificationType }

        val pushPayloadNotificationSubtype = supportedPushNotificationsConfig
            .pushPayloadNotificationSubTypes
            .find { it == notificationSubtype }

        return (pushPayloadNotificationType != null) &&
            (pushPayloadNotificationSubtype != null)
    }

    /**
     * App fields are required and user fields are optional. A missing or empty app_fields extra
     * yields null, while a missing or empty user_fields extra only leaves userFields null. Any
     * exception thrown while reading or deserializing, such as from malformed JSON, is logged and
     * turned into null instead of propagating.
     */
    private fun parsePushNotification(pushNotificationPayload: Bundle): EvrovioPushNotification? =
        try {
            val appFieldsJson = pushNotificationPayload.getString(PUSH_INTENT_EXTRA_APP_FIELDS_KEY)
            val userFieldsJson =
                pushNotificationPayload.getString(PUSH_INTENT_EXTRA_USER_FIELDS_KEY)

            val parsedAppFields: AppFields? = if (appFieldsJson != null) {
                if (appFieldsJson.isNotEmpty()) {
                    // fromJson returns a nullable value; a null result here also makes the whole
                    // parse return null at the check below.
                    moshi.adapter(AppFields::class.java).fromJson(appFieldsJson)
                } else {
                    DebugLogger.e(PLUGIN_TAG, "Push Notification json parsing failed - appFields empty json")
                    null
                }
            } else {
                null
            }
            val parsedUserFields: UserFields? = if (userFieldsJson != null) {
                if (userFieldsJson.isNotEmpty()) {
                    moshi.adapter(UserFields::class.java).fromJson(userFieldsJson)
                } else {
                    DebugLogger.w(PLUGIN_TAG, "Push Notification json parsing - userFields empty json")
                    null
                }
            } else {
                null
            }

            if (parsedAppFields != null) {
                EvrovioPushNotification(
                    appFields = parsedAppFields,
                    userFields = parsedUserFields
                )
            } else {
                null
            }
        } catch (exception: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Push Notification parse error", exception)
            null
        }

    /**
     * The checks run in a fixed order: payload present, logged in, parsed, then supported. Each
     * failure only logs and returns, so nothing reaches dataFlowManager unless all of them pass.
     */
    override fun handlePushNotification(pushNotificationPayload: Bundle?) {
        if (pushNotificationPayload == null) {
            DebugLogger.w(PLUGIN_TAG, "handlePushNotification - Received Push Notification with missing payload")
            return
        }

        if (!loginService.isLoggedIn()) {
            DebugLogger.w(PLUGIN_TAG, "handlePushNotification - Received Push Notification while not logged-in")
            return
        }

        DebugLogger.w(PLUGIN_TAG, "handlePushNotification - Received Push Notification with payload")

        val pushNotification = parsePushNotification(pushNotificationPayload)
        if (pushNotification == null) {
            DebugLogger.w(PLUGIN_TAG, "handlePushNotification - Failed to parse Push Notification payload: $pushNotificationPayload")
            return
        }
        if (isPushNotificationSupported(pushNotification)) {
            DebugLogger.w(PLUGIN_TAG, "handlePushNotification - Received supported Push Notification: $pushNotification")
            var pushNotificationEventContainer: EventContainerModel? = null
            var muteNotificationForAppIfInForeground = false
            // Only a supported event handler transforms the notification and decides muting.
            // Otherwise the container stays null and muting stays false, so the raw notification
            // is delivered unmuted.
            if (pushNotificationEventHandler.isSupportedEventHandler) {
                val shouldSendPushNotification =
                    dataFlowManager.isForegroundEventsDataFlow()
                pushNotificationEventContainer =
                    pushNotificationEventHandler.transformEventAndWrapWithEventContainerModel(
                        pushNotification
                    )
                // The notification is muted when the handler decides the event should not go to
                // the app, given whether the events data flow is in the foreground.
                muteNotificationForAppIfInForeground = !pushNotificationEventHandler.shouldSendEventToApp(
                    pushNotification, shouldSendPushNotification
                )
            }

            // Fall back to wrapping the raw notification when no handler produced a container
            val eventHandler = pushNotificationEventContainer
                ?: EventContainerModel(
                    timestamp = System.currentTimeMillis(),
                    event = pushNotification
                )

            dataFlowManager.onEventReceived(
                event = eventHandler,
                muteNotification = muteNotificationForAppIfInForeground
            )
        } else {
            DebugLogger.w(PLUGIN_TAG, "handlePushNotification - Received Push Notification is not currently supported: $pushNotification")
        }
    }

    /**
     * Replaces the whole config rather than merging into it, and a later call overrides an earlier
     * one.
     */
    fun initSupportedPushDestinationsAndPayloadTypes(pushNotificationsConfig: PushNotificationsConfig) {
        supportedPushNotificationsConfig = pushNotificationsConfig
    }

    /**
     * Does nothing while logged out or when the config lists no additional destinations.
     * JSONException is declared and not caught here, so it reaches the caller.
     */
    @Throws(JSONException::class)
    fun registerExtraPushNotificationsOffline() {
        if (!loginService.isLoggedIn()) {
            DebugLogger.w(PLUGIN_TAG, "Offline Push Notification register attempt while not logged-in")
            return
        }
        val extraPushDestinations =
            supportedPushNotificationsConfig.additionalPushDestinationsForRegistration
        if (extraPushDestinations.isNotEmpty()) {
            DebugLogger.w(PLUGIN_TAG, "registerForExtraPushNotifications $extraPushDestinations")
            evrovioCommonService.registerForExtraPushNotifications(extraPushDestinations.toList())
        } else {
            DebugLogger.w(PLUGIN_TAG, "Push destinations list is missing, skipping offline push notifications registration")
        }
    }

    companion object {
        /**
         * Bundle extra keys read by parsePushNotification; each one holds a JSON string for the
         * matching model.
         */
        const val PUSH_INTENT_EXTRA_APP_FIELDS_KEY = "app_fields"
        const val PUSH_INTENT_EXTRA_USER_FIELDS_KEY = "user_fields"
    }
}
