/*
 * Turns scam-alert SDK events (an SMS alert or an app-notification alert) into user-facing
 * warnings: a system notification for each unsafe URL, an in-app notification payload sent through
 * the event emitter, and one overlay dialog for the first unsafe URL. processEvent picks the alert
 * kind from the event class name, and handleOnUrlReceivedAction decodes the JSON under a mutex and
 * then runs the notification and overlay steps. Both paths build a NotificationPayload through
 * resolveIntentPayload. The overlay step shares an "opened" flag with
 * EventHandlersOverlaysShowHelper, so only one such dialog is open at a time.
 */
package com.lantavia.evrovio.zenlavex.bridge.event_handler

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.config.service.AppConfigService
import app.config.service.UiConfigSettingsService
import resources.AppStrings
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.ZenlaVexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.helper.EventHandlersOverlaysShowHelper
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.zenlavex.internal.model.notifications.ZenlaVexNotificationAlertIntentPayload
import com.lantavia.evrovio.zenlavex.internal.model.notifications.ZenlaVexSmsAlertIntentPayload
import com.lantavia.evrovio.zenlavex.internal.model.settings.feature.ZenlaVexUrlAlertOverlaySettings
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.areAppOverlaysEnabled
import com.lantavia.evrovio.util.launchAppWithPayloadIntent
import com.lantavia.evrovio.util.resolveAppIconByPackage
import com.lantavia.evrovio.util.resolveAppNameByPackage
import com.lantavia.evrovio.util.notifications.createNotification
import com.lantavia.evrovio.util.notifications.createNotificationPendingIntent
import com.lantavia.zenlavex.sdk.commands.AppCategory
import com.lantavia.zenlavex.sdk.commands.NotificationAlert
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.lantavia.zenlavex.sdk.commands.SMSAlert
import com.lantavia.zenlavex.sdk.commands.SMSType
import com.lantavia.zenlavex.sdk.commands.URLAlert
import com.squareup.moshi.Moshi
import notifications4.NotificationEmitter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import overlay.ScamAlertUrlAlertOverlayViewFactory
import android.app.NotificationManager

/**
 * Only processEvent is a working entry point. The two event-transform overrides always throw, so
 * callers must route scam-alert events through processEvent.
 */
internal class ZenlaVexEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val appConfigService: AppConfigService,
    private val evrovioOverlaysManager: EvrovioOverlaysManager,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: NotificationEmitter,
    private val uiConfigSettingsService: UiConfigSettingsService
) : ZenlaVexEventHandler {

    /**
     * Holds the overlay dialog that is currently shown, so the dialog's own button listeners can
     * dismiss it. The dismiss listener resets it to null.
     */
    private var zenlaVexLinkAlertOverlayDialog: AlertDialog? = null

    /**
     * Serializes handleOnUrlReceivedAction. Two alerts arriving together cannot both pass the
     * "dialog already opened" check before either one sets the flag.
     */
    private val mutex = Mutex()

    /**
     * Always true. Which events this handler accepts is decided by isSupportedEvrovioSdkEvent.
     */
    override val isSupportedEventHandler: Boolean
        get() = true

    /**
     * Only SMS alerts and notification alerts are claimed. Any other scam-alert event is left to
     * other handlers.
     */
    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return event is SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT || event is SCAM_ALERT.EVT_ON_SMS_ALERT
    }

    /**
     * Not used by this handler. Any call throws, so callers must not ask this handler whether to
     * forward an event.
     */
    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(
        event: Events,
        isForegroundEventsDataFlow: Boolean?
    ): Boolean {
        throw IllegalAccessException("ZenlaVexEventHandler - shouldSendEventToApp - not supported")
    }

    /**
     * Always throws. Events from this handler reach the app through the emitter passed to
     * processEvent, not through a transformed container returned here.
     */
    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("ZenlaVexEventHandler - transformEventAndWrapWithEventContainerModel - not supported")
    }

    override suspend fun processEvent(
        clazz: String,
        json: String,
        isForegroundEventsDataFlow: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        // Matching is by fully qualified class-name string. A clazz value that matches neither
        // event is ignored silently, and isForegroundEventsDataFlow is not used.
        when (clazz) {
            SCAM_ALERT.EVT_ON_SMS_ALERT::class.java.name -> handleOnUrlReceivedAction(json = json, isSmsAlert = true, isNotificationAlert = false, eventEmitter)
            SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT::class.java.name -> handleOnUrlReceivedAction(json = json, isSmsAlert = false, isNotificationAlert = true, eventEmitter)
        }
    }

    //region Notifications
    private fun createZenlaVexThreatUrlNotification(
        context: Context, notificationSettings: NotificationSettings,
        urlAlert: URLAlert,
        smsAlert: SMSAlert?,
        notificationAlert: NotificationAlert?,
        statusMessage: List<String?>,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ): Pair<Notification, Int>? {
        // Both alert arguments may arrive, but the SMS alert wins. The category falls back to
        // OTHER only when neither alert gives one.
        val appCategory = smsAlert?.appCategory ?: notificationAlert?.appCategory ?: AppCategory.OTHER
        // Requires at least one alert to be non-null. With both null, the !! throws before
        // anything is emitted.
        val emitTime = smsAlert?.emitTime ?: notificationAlert!!.emitTime
        // The message text depends on the URL's status messages, on whether the source is a
        // notification, and on whether the SMS was received rather than sent.
        val notificationStatusMessage = ZenlaVexLinkAlertContentHelper.resolveNotificationContent(
            context = context,
            appCategory = appCategory,
            statusMessage = statusMessage,
            isNotificationAlert = notificationAlert != null,
            isSmsReceived = smsAlert?.smsType == SMSType.RECEIVED,
        )
        // The system id is a content hash of the settings id, the URL and the emit time. It is the
        // same for the same inputs and differs per URL within one alert. For example, two unsafe
        // URLs in one SMS give two different system ids.
        val intentPayload = resolveIntentPayload(
            systemId = arrayOf(notificationSettings.id.toString(), urlAlert.url, emitTime.toString()).contentHashCode(),
            inAppNotificationId = notificationSettings.id,
            urlAlert = urlAlert,
            smsAlert = smsAlert,
            notificationAlert = notificationAlert,
        )
        // The in-app payload is emitted before the system notification is built. The app receives
        // it even when createNotification returns null.
        inAppNotificationsManager.emitPayload(payload = intentPayload, eventEmitter)
        // Notification title is the app name from config, a space, then the localized title
        // suffix.
        val notification = createNotification(context = context,
            notificationTitle = appConfigService.getAppConfig()
                .appName + " " + context.getString(AppStrings.notification_title_suffix),
            notificationMessage = notificationStatusMessage,
            channelSettings = notificationSettings.channelSettings,
            pendingIntent = createNotificationPendingIntent(context, requestCode = arrayOf("200", urlAlert.url, emitTime.toString()).contentHashCode(), notificationPayloadJson = moshi.adapter(
                NotificationPayload::class.java).toJson(intentPayload)),
            channelImportance = NotificationManager.IMPORTANCE_MAX,
            visibility = Notification.VISIBILITY_PUBLIC
        )
        // Returns null when no notification could be built. The caller then stops the whole
        // per-URL loop.
        return notification?.let { Pair(it, intentPayload.id) }
    }
    //endregion

    //region ADVANCED FUNCTIONS
    @Suppress("SameParameterValue")
    private fun getZenlaVexNotificationSettings(
        notificationId: Int,
        notificationTitle: String = "",
        notificationMessage: String = "",
        notificationChannelType: NotificationChannelType = NotificationChannelType.SECURITY,
    ): NotificationSettings {

        // Title and message default to empty strings. Channel settings are the platform defaults
        // for the given channel type, built from the current app config.
        return NotificationSettings(
            id = notificationId,
            title = notificationTitle,
            message = notificationMessage,
            channelSettings = createDefaultNotificationChannelSettings(context, notificationChannelType, appConfigService.getAppConfig())
        )
    }

    private fun getThreatUrlAlertOverlaySettings(): ZenlaVexUrlAlertOverlaySettings {
        // Constants passed positionally into the overlay settings. The overlay later reads its
        // view-details action ids from these settings.
        return ZenlaVexUrlAlertOverlaySettings(
            102,
            500,
            501,
            502,
            appConfigService.getAppConfig().appName
        )
    }


    //endregion

    private suspend fun handleOnUrlReceivedAction(
        json: String,
        isSmsAlert: Boolean,
        isNotificationAlert: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ) {
        // Everything below runs under the lock, so alerts are handled one at a time in arrival
        // order.
        mutex.withLock {
            // Any failure is caught and logged and is not rethrown to the event pipeline. That
            // includes malformed JSON, a cast failing because the class name did not match the
            // payload, or a null alert.
            try {
                val eventContainerModel = moshi.adapter(EventContainerModel::class.java).fromJson(json)
                // A JSON body that decodes to null ends handling without a warning.
                eventContainerModel ?: return
                val smsAlert = if (isSmsAlert) {
                    (eventContainerModel.event as SCAM_ALERT.EVT_ON_SMS_ALERT).alert
                } else {
                    null
                }
                val notificationAlert = if (isNotificationAlert) {
                    (eventContainerModel.event as SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT).alert
                } else {
                    null
                }

                // An alert counts as unsafe only by its own isClean flag. Individual URL flags are
                // filtered later.
                val isZenlaVexAlertUnSafe = smsAlert != null && !smsAlert.isClean || notificationAlert != null && !notificationAlert.isClean
                if (isZenlaVexAlertUnSafe) {
                    // show...Notifications returns Unit, never null, so the notification-alert
                    // branch runs only when there is no SMS alert. Each kind uses its own settings
                    // id, 1003 for SMS and 1004 for notifications.
                    smsAlert?.let {
                        showZenlaVexUrlAlertNotifications(
                            notificationSettings = getZenlaVexNotificationSettings(
                                notificationId = 1003,
                                notificationChannelType = NotificationChannelType.SECURITY
                            ), smsAlert = smsAlert, notificationAlert = null, eventEmitter = eventEmitter
                        )
                    } ?:
                    notificationAlert?.let {
                        showZenlaVexUrlAlertNotifications(
                            notificationSettings = getZenlaVexNotificationSettings(
                                notificationId = 1004,
                                notificationChannelType = NotificationChannelType.SECURITY
                            ), smsAlert = null, notificationAlert = notificationAlert, eventEmitter = eventEmitter
                        )
                    }
                    // The overlay is attempted after the notifications. It shows at most one URL,
                    // and it returns early on its own if a dialog is already open.
                    showZenlaVexUrlAlertOverlayDialog(overlaySettings = getThreatUrlAlertOverlaySettings(), smsAlert = smsAlert, notificationAlert = notificationAlert)
                }
            }
            catch (e: Throwable) {
                DebugLogger.e("$PLUGIN_TAG handleOnUrlReceivedAction", "failed", e)
            }
        }
    }

    /**
     * Opens the app with a payload whose system id is the overlay's action id, with no in-app
     * notification id. Failures are only printed, so the dialog's click handler never fails.
     */
    private fun handleViewThreatUrlDetailsAction(overlayViewDetailsActionId: Int, urlAlert: URLAlert, smsAlert: SMSAlert?, notificationAlert: NotificationAlert?) {
        try {
            val intentPayload = resolveIntentPayload(
                systemId = overlayViewDetailsActionId, inAppNotificationId = null, urlAlert = urlAlert, smsAlert = smsAlert, notificationAlert = notificationAlert)
            val intentPayloadJson = moshi.adapter(NotificationPayload::class.java).toJson(intentPayload)
            launchAppWithPayloadIntent(context, intentPayloadJson!!)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun resolveIntentPayload(
        systemId: Int,
        inAppNotificationId: Int?,
        urlAlert: URLAlert,
        smsAlert: SMSAlert?,
        notificationAlert: NotificationAlert?,
    ): NotificationPayload {
        // Rebuilds the alert with its url list replaced by just the given URL. The app receives
        // only the URL this payload is about. For example, an SMS with three URLs where two are
        // unsafe yields two payloads, each listing one URL.
        val alertWithOnlyThreatUrlsJson = smsAlert?.let {
            val jsonAdapter = moshi.adapter(ZenlaVexSmsAlertIntentPayload::class.java)
            jsonAdapter.toJson(
                ZenlaVexSmsAlertIntentPayload(
                    SMSAlert(
                        packageName = smsAlert.packageName,
                        smsBody = smsAlert.smsBody,
                        smsAddress = smsAlert.smsAddress,
                        appCategory = smsAlert.appCategory,
                        isClean = smsAlert.isClean,
                        emitTime = smsAlert.emitTime,
                        smsType = smsAlert.smsType,
                        simSlot = smsAlert.simSlot,
                        urls = listOf(urlAlert),
                        isDetectedBySMSClustering = smsAlert.isDetectedBySMSClustering,
                        smsClusteringResponse = smsAlert.smsClusteringResponse,
                        isRCS = smsAlert.isRCS,
                    )
                )
            )
        } ?: notificationAlert?.let {
            val jsonAdapter = moshi.adapter(ZenlaVexNotificationAlertIntentPayload::class.java)
            jsonAdapter.toJson(
                ZenlaVexNotificationAlertIntentPayload(
                    NotificationAlert(
                        packageName = notificationAlert.packageName,
                        isClean = notificationAlert.isClean,
                        appCategory = notificationAlert.appCategory,
                        id = notificationAlert.id,
                        title = notificationAlert.title,
                        text = notificationAlert.text,
                        bigText = notificationAlert.bigText,
                        subText = notificationAlert.subText,
                        emitTime = notificationAlert.emitTime,
                        flags = notificationAlert.flags,
                        urls = listOf(urlAlert)
                    )
                )
            )
        }
        DebugLogger.d(PLUGIN_TAG, "resolveIntentPayload $systemId, $inAppNotificationId")
        // createdAt is the current epoch time in milliseconds, as a string. The in-app id is
        // stringified only when present.
        return NotificationPayload(
            id = systemId, inAppNotificationId = inAppNotificationId?.toString(), timestamp = System.currentTimeMillis()
                .toString(), data = alertWithOnlyThreatUrlsJson
        )
    }

    //region POP-UPS
    @SuppressLint("DiscouragedApi")
    fun showZenlaVexUrlAlertOverlayDialog(
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        smsAlert: SMSAlert?, notificationAlert: NotificationAlert?
    ) {
        // Skips the dialog when the app lacks overlay permission or any scam-alert link dialog is
        // already open. That open flag lives in a shared helper and other handlers can see it. The
        // dialog is also skipped when there is no alert to show.
        if (!areAppOverlaysEnabled(context) ||
            EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened || smsAlert == null && notificationAlert == null
        ) {
            return
        }

        // Picks the first unsafe URL of the SMS alert, or else of the notification alert. Later
        // unsafe URLs appear only as notifications.
        val threatAlertUrl = smsAlert?.urls?.firstOrNull { !it.isClean } ?: notificationAlert?.urls?.firstOrNull { !it.isClean }
        val threatAlertUrlOrNull = threatAlertUrl ?: run {
            DebugLogger.w(PLUGIN_TAG, "showZenlaVexUrlAlertOverlayDialog - No threat url found in alert event")
            return
        }
        val appCategory = smsAlert?.appCategory ?: notificationAlert?.appCategory ?: AppCategory.OTHER
        // The app name and icon come from the source package of the SMS or notification. That
        // package is the app that received the message, not this app.
        val appName = resolveAppNameByPackage(context, smsAlert?.packageName ?: notificationAlert!!.packageName)

        val dialogView = ScamAlertUrlAlertOverlayViewFactory.createOverlayView(
            context = context,
            zenlaVexUrlAlertOverlaySettings = overlaySettings,
            scamThreatValue = threatAlertUrlOrNull.url,
            appName = appName,
            appIconDrawable = resolveAppIconByPackage(context, smsAlert?.packageName ?: notificationAlert!!.packageName),
            threatLinkIcon = ZenlaVexLinkAlertContentHelper.resolveThreatLinkIcon(statusMessageList = threatAlertUrlOrNull.statusMessage),
            alertTitle = ZenlaVexLinkAlertContentHelper.resolveAlertTitle(context = context, statusMessage = threatAlertUrlOrNull.statusMessage, appCategory = appCategory, appName = appName),
            adviceList = ZenlaVexLinkAlertContentHelper.resolveAdviceList(context = context, appCategory = appCategory),
            onViewDetailsClickListener = {
                val viewThreatUrlDetailsActionId = if (smsAlert != null) {
                    // The action id is chosen by the alert kind. If the settings leave it null,
                    // clicking "view details" does nothing and the dialog stays open.
                    overlaySettings.viewSmsThreatUrlDetailsActionId
                } else {
                    overlaySettings.viewNotificationThreatUrlDetailsActionId
                }
                if (viewThreatUrlDetailsActionId != null) {
                    handleViewThreatUrlDetailsAction(viewThreatUrlDetailsActionId, threatAlertUrlOrNull, smsAlert, notificationAlert)
                    // Dismissing here fires the onDismissListener below, which clears the open
                    // flag and this field.
                    zenlaVexLinkAlertOverlayDialog?.dismiss()
                }
            },
            onCancelClickListener = {
                zenlaVexLinkAlertOverlayDialog?.dismiss()
            },
            localStyleWorker = uiConfigSettingsService.getThemeData(),
            isDarkThemeActive = uiConfigSettingsService.isDarkThemeActive()
        )

        // The dismiss listener is the only place the shared flag is cleared. Every dismissal path
        // (details, cancel, system) has to go through dialog dismissal.
        val builder = evrovioOverlaysManager.createOverlayDialogBuilder(contentView = dialogView, onDismissListener = {
            EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened = false
            zenlaVexLinkAlertOverlayDialog = null
        })
        zenlaVexLinkAlertOverlayDialog = evrovioOverlaysManager.createOverlayDialog(builder)
        zenlaVexLinkAlertOverlayDialog?.show()
        // The flag is set after show(), unconditionally, even if createOverlayDialog returned null
        // and nothing was shown.
        EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened = true
    }

    private fun showZenlaVexUrlAlertNotifications(
        notificationSettings: NotificationSettings, smsAlert: SMSAlert?, notificationAlert: NotificationAlert?, eventEmitter: (EventContainerModel, Boolean) -> Unit) {
        if (smsAlert != null || notificationAlert != null) {
            // The SMS alert's unsafe URLs are used when that alert is unsafe. Otherwise the method
            // falls through to the notification alert. The result is null when neither alert is
            // unsafe, and can be an empty list when an unsafe alert has no unsafe URL.
            val unsafeUrls = smsAlert?.let{if(!smsAlert.isClean) smsAlert.urls.filter { !it.isClean }else null} ?:  notificationAlert?.let{ if(!notificationAlert.isClean) notificationAlert.urls.filter { !it.isClean } else null}

            // One notification per unsafe URL, all sharing the same settings. The warning below is
            // logged only when the list is null. An empty list produces nothing and logs nothing.
            unsafeUrls?.forEach { alert ->
                val urlZenlaVexNotification = createZenlaVexThreatUrlNotification(
                    context,
                    notificationSettings = notificationSettings,
                    alert,
                    smsAlert = smsAlert,
                    notificationAlert = notificationAlert,
                    statusMessage = alert.statusMessage,
                    eventEmitter = eventEmitter
                )

                // Whether the notification is actually posted is decided by the notifications
                // manager from the user's preferences.
                if (urlZenlaVexNotification != null) {
                    evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
                        context,
                        urlZenlaVexNotification.first,
                        urlZenlaVexNotification.second)
                } else {
                    // A single null notification stops notifications for the remaining URLs.
                    // In-app payloads for the URLs already handled, including this one, have
                    // already been emitted.
                    return
                }
            } ?: DebugLogger.w(PLUGIN_TAG, "showZenlaVexUrlAlertNotifications - No threat url found in alert event")
        }
    }
    //endregion
}
