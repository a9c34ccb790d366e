/*
 * Turns chat protection alert events from the SDK into user-facing warnings. processEvent sends a
 * matching event's JSON to handleOnUrlReceivedAction, which runs between the mutex calls so alerts
 * are handled one at a time. A clean alert is dropped. Otherwise each non-clean URL gets an in-app
 * notification and a system notification offered to the user, and the first such URL is also shown
 * in an overlay dialog. Each notification carries a JSON payload holding a copy of the alert
 * narrowed to that one URL. A flag shared through EventHandlersOverlaysShowHelper is set when the
 * dialog shows and cleared by its dismiss listener, so at most one link alert overlay is open.
 */
package com.lantavia.evrovio.belbedex.bridge.event_handler

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.config.service.AppConfigService
import app.config.service.UiConfigSettingsService
import overlays.ChatProtectionOverlayViewFactory
import resources.AppStrings
import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.belbedex.sdk.commands.ChatAlert
import com.lantavia.belbedex.sdk.commands.URLAlert
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.BelbeDexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.helper.EventHandlersOverlaysShowHelper
import com.lantavia.evrovio.belbedex.internal.model.notifications.BelbeDexThreatUrlAlertIntentPayload
import com.lantavia.evrovio.belbedex.internal.model.settings.feature.BelbeDexUrlAlertOverlaySettings
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.areAppOverlaysEnabled
import com.lantavia.evrovio.util.launchAppWithPayloadIntent
import com.lantavia.evrovio.util.resolveAppIconByPackage
import com.lantavia.evrovio.util.resolveAppNameByPackage
import com.lantavia.evrovio.util.notifications.createNotification
import com.lantavia.evrovio.util.notifications.createNotificationPendingIntent
import kotlinx.coroutines.sync.Mutex
import notifications4.NotificationEmitter
import com.squareup.moshi.Moshi
import android.app.NotificationManager

internal class BelbeDexEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val appConfigService: AppConfigService,
    private val evrovioOverlaysManager: EvrovioOverlaysManager,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: NotificationEmitter,
    private val uiConfigSettingsService: UiConfigSettingsService
) : BelbeDexEventHandler {
    /**
     * Holds the overlay dialog currently on screen so the view-details and close listeners can
     * dismiss it; the dismiss listener sets it back to null.
     */
    private var belbeDexAlertLinkAlertOverlayDialog: AlertDialog? = null
    private val mutex: Mutex = Mutex()

    /**
     * Only EVT_CHAT_ALERT is claimed; every other SDK event is reported as unsupported.
     */
    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return when (event) {
            is CHAT_PROTECTION.EVT_CHAT_ALERT -> true
            else -> false
        }
    }

    override val isSupportedEventHandler: Boolean get() {
        return true
    }

    /**
     * This handler is driven only through processEvent, so callers of this method always get an
     * IllegalAccessException.
     */
    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean?): Boolean {
        throw IllegalAccessException("BelbeDexEventHandler - shouldSendEventToApp - not supported")
    }

    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("BelbeDexEventHandler - transformEventAndWrapWithEventContainerModel - not supported")
    }

    /**
     * The key is compared with the fully qualified class name of EVT_CHAT_ALERT; any other key
     * falls through the when and nothing happens.
     */
    override suspend fun processEvent(
        eventKey: String,
        eventAsJson: String,
        foreground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        when (eventKey) {
            CHAT_PROTECTION.EVT_CHAT_ALERT::class.java.name -> {
                handleOnUrlReceivedAction(eventAsJson = eventAsJson, eventEmitter = eventEmitter)
            }
        }
    }

    /**
     * Parses the event, returns early for a null parse or a clean alert, then shows notifications
     * before the overlay. Both steps share one try, so an exception in the notification step also
     * skips the overlay and is only logged.
     */
    private suspend fun handleOnUrlReceivedAction(
        eventAsJson: String,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        // Alerts are handled one at a time
        mutex.lock(null)
        try {
            try {
                val eventPayload = moshi.adapter(EventContainerModel::class.java).fromJson(eventAsJson) ?: return
                // A parsed event of another type fails this cast; the ClassCastException is caught
                // and logged below.
                val chatAlertEvent = eventPayload.event as CHAT_PROTECTION.EVT_CHAT_ALERT

                if (chatAlertEvent.alert.isClean) return

                // Uses a fixed settings id, empty strings and a SECURITY channel built from the
                // current app config. The same settings object is reused for every threat URL of
                // this alert.
                showBelbeDexUrlAlertNotifications(
                    NotificationSettings(
                        1002,
                        "",
                        "",
                        createDefaultNotificationChannelSettings(
                            context,
                            NotificationChannelType.SECURITY,
                            appConfigService.getAppConfig()
                        )
                    ),
                    chatAlertEvent.alert,
                    eventEmitter
                )

                // Show overlay dialog
                showBelbeDexUrlAlertOverlayDialog(
                    BelbeDexUrlAlertOverlaySettings(
                        102,
                        500,
                        501,
                        502,
                        appConfigService.getAppConfig().appName
                    ),
                    chatAlertEvent.alert
                )
            } catch (e: Throwable) {
                DebugLogger.e(PLUGIN_TAG + " handleOnUrlReceivedAction", "failed", e)
            }
        } finally {
            // Placed in finally so it runs on every exit, including the early returns and after a
            // logged failure.
            mutex.unlock(null)
        }
    }

    /**
     * Called from the overlay's view-details button. The payload uses the action id as its
     * notification id and links no in-app id. Serialisation or launch errors are printed and
     * swallowed, so the caller still dismisses the dialog afterwards.
     */
    private fun handleViewThreatUrlDetailsAction(
        overlayViewDetailsActionId: Int,
        urlAlert: URLAlert,
        chatAlert: ChatAlert
    ) {
        try {
            val notificationPayload: NotificationPayload = resolveIntentPayload(
                systemId = overlayViewDetailsActionId,
                inAppNotificationId = null,
                urlAlert = urlAlert,
                chatAlert = chatAlert
            )
            val payloadString = moshi.adapter(NotificationPayload::class.java).toJson(notificationPayload)
            launchAppWithPayloadIntent(context, payloadString!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the notification pair for one threat URL. The in-app notification is emitted first,
     * so it goes out even when the system notification cannot be built and null is returned.
     */
    private fun createBelbeDexThreatUrlNotification(
        context: Context,
        notificationSettings: NotificationSettings,
        urlAlert: URLAlert,
        chatAlert: ChatAlert,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ): Pair<Notification, Int>? {
        val appCategory = chatAlert.appCategory
        val contentText = BelbeDexLinkAlertContentHelper.resolveNotificationContent(context, appCategory, chatAlert.source, urlAlert.statusMessage)
        val emitTime = chatAlert.emitTime

        // The content hash of an array built from the settings id, URL and emit time. Equal inputs
        // always give the same id, so the same URL in the same alert maps to the same notification
        // id.
        val systemId = listOf(notificationSettings.id.toString(), urlAlert.url, emitTime.toString()).toTypedArray().contentHashCode()

        // Create and emit the in-app notification
        val notificationPayload = resolveIntentPayload(systemId, notificationSettings.id, urlAlert, chatAlert)
        inAppNotificationsManager.emitPayload(notificationPayload, eventEmitter)

        // Create system notification
        val notificationTitle = appConfigService.getAppConfig().appName + " " + context.getString(AppStrings.belbeDexNotificationTitle)
        val notificationChannelSettings = notificationSettings.channelSettings
        // Built like systemId but with "600" in place of the settings id, so the pending intent's
        // code differs from the notification id for the same URL.
        val notificationTag = listOf("600", urlAlert.url, emitTime.toString()).toTypedArray().contentHashCode()
        val systemNotification = createNotification(
            context = context,
            notificationTitle = notificationTitle,
            notificationMessage = contentText,
            channelSettings = notificationChannelSettings,
            pendingIntent = createNotificationPendingIntent(
                context,
                notificationTag,
                moshi.adapter(NotificationPayload::class.java).toJson(notificationPayload)
            ),
            channelImportance = NotificationManager.IMPORTANCE_MAX,
            visibility = Notification.VISIBILITY_PUBLIC
        )

        // The returned id is the payload's notificationId, which equals systemId.
        return if (systemNotification != null) {
            Pair(systemNotification, notificationPayload.id)
        } else {
            null
        }
    }

    /**
     * Copies the alert with its URL list replaced by the single given URL, so the payload
     * describes only that threat. With inAppNotificationId null, linkedInAppId is null; the
     * timestamp is the time of this call.
     */
    private fun resolveIntentPayload(
        systemId: Int,
        inAppNotificationId: Int?,
        urlAlert: URLAlert,
        chatAlert: ChatAlert
    ): NotificationPayload {
        val adapter = moshi.adapter(BelbeDexThreatUrlAlertIntentPayload::class.java)
        val scannedAlert = ChatAlert(
            chatAlert.isClean,
            chatAlert.appCategory,
            listOf(urlAlert),
            chatAlert.source,
            chatAlert.packageName,
            chatAlert.emitTime
        )
        val urlAlertIntentAsJson = adapter.toJson(BelbeDexThreatUrlAlertIntentPayload(scannedAlert))
        DebugLogger.d(PLUGIN_TAG, "resolveIntentPayload $systemId, $inAppNotificationId, ")
        return NotificationPayload(
            id = systemId,
            timestamp = System.currentTimeMillis().toString(),
            inAppNotificationId = inAppNotificationId?.toString(),
            data = urlAlertIntentAsJson
        )
    }

    /**
     * Keeps only the non-clean URLs and handles them in list order. If urls are [clean, A, B], A
     * and then B get notifications.
     */
    private fun showBelbeDexUrlAlertNotifications(
        notificationSettings: NotificationSettings,
        chatAlert: ChatAlert,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        val chatAlertThreatUrls: MutableList<URLAlert> = mutableListOf()
        chatAlert.urls.forEach {
            if (!it.isClean) {
                chatAlertThreatUrls.add(it)
            }
        }
        if (chatAlertThreatUrls.isEmpty()) {
            DebugLogger.w(PLUGIN_TAG, "showBelbeDexUrlAlertNotifications - No threat url found in alert event")
            return
        }
        // The `?: return@forEach` skips only the current URL: if A's system notification is null,
        // B is still handled.
        chatAlertThreatUrls.forEach { urlAlert ->
            val notification = createBelbeDexThreatUrlNotification(
                context,
                notificationSettings,
                urlAlert,
                chatAlert,
                eventEmitter
            ) ?: return@forEach

            // Whether the notification actually appears is decided by the manager according to
            // user preference.
            evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
                context = context,
                notification = notification.first,
                notificationId = notification.second
            )
        }
    }

    /**
     * Shows nothing unless app overlays are enabled and no scam alert link overlay is already
     * open.
     */
    @SuppressLint("DiscouragedApi")
    fun showBelbeDexUrlAlertOverlayDialog(
        overlaySettings: BelbeDexUrlAlertOverlaySettings,
        chatAlert: ChatAlert
    ) {
        if (areAppOverlaysEnabled(context) &&
            !EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened
        ) {
            // Only the first non-clean URL is displayed, even when the alert has several; the
            // notifications above cover the rest.
            val urlAlert = chatAlert.urls.firstOrNull { !it.isClean } ?: run {
                DebugLogger.w(PLUGIN_TAG, "showBelbeDexUrlAlertOverlayDialog - No threat url found in alert event")
                return
            }
            val appName = resolveAppNameByPackage(context, chatAlert.packageName)
            val content = ChatProtectionOverlayViewFactory.createBelbeDexUrlAlertOverlayView(
                context = context,
                overlaySettings = overlaySettings,
                alertUrl = urlAlert.url,
                appName = appName,
                appIconDrawable = resolveAppIconByPackage(context, chatAlert.packageName),
                urlStatusIconResId = BelbeDexLinkAlertContentHelper.resolveThreatLinkIcon(urlAlert.statusMessage),
                alertTitle = BelbeDexLinkAlertContentHelper.resolveAlertTitle(context, urlAlert.statusMessage, chatAlert.appCategory, appName, chatAlert.source),
                alertBadgeTitle = BelbeDexLinkAlertContentHelper.resolveAdviceList(
                    context,
                    chatAlert.appCategory,
                    chatAlert.source
                ),
                viewThreatUrlDetailsActionListener = {
                    if (overlaySettings.viewChatAlertThreatUrlDetailsActionId != null) {
                        // Runs only when the settings carry a view-details action id. It launches
                        // the app with the payload, then dismisses the dialog.
                        handleViewThreatUrlDetailsAction(overlaySettings.viewChatAlertThreatUrlDetailsActionId, urlAlert, chatAlert)
                        belbeDexAlertLinkAlertOverlayDialog?.dismiss()
                    }
                },
                closeActionListener = {
                    belbeDexAlertLinkAlertOverlayDialog?.dismiss()
                },
                overlaysThemeSettings = uiConfigSettingsService.getThemeData(),
                isDarkThemeMode = uiConfigSettingsService.isDarkThemeActive()
            )

            // The dismiss listener clears the shared flag and the stored dialog, which lets the
            // next alert open a new overlay.
            val overlayDialogBuilder = evrovioOverlaysManager.createOverlayDialogBuilder(
                contentView = content,
                onDismissListener = {
                    EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened = false
                    belbeDexAlertLinkAlertOverlayDialog = null
                }
            )

            belbeDexAlertLinkAlertOverlayDialog = evrovioOverlaysManager.createOverlayDialog(
                builder = overlayDialogBuilder
            )
            belbeDexAlertLinkAlertOverlayDialog?.show()
            // Set after show(); until the dialog is dismissed, later alerts skip the overlay.
            EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened = true
        }
    }
}
