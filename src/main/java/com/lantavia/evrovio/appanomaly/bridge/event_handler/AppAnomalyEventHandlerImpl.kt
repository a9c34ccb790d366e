/*
 * Reacts to app-anomaly alert events by emitting an in-app notification payload, posting a system
 * notification and opening an overlay dialog that lets the user uninstall the flagged app or add
 * it to exceptions. processEvent matches the event type string and passes the JSON to
 * handleOnAppAnomalyAlertAction. That method holds a mutex while it decodes the alert, filters it
 * by code, builds the notification and then calls showAppAnomalyEventOverlayDialog. The overlay's
 * buttons call the uninstall and exception actions, which report success to the caller's
 * eventEmitter as a threat-removal event. Overlay visibility is tracked by a flag shared through
 * EventHandlersOverlaysShowHelper and by the dialog field here, and the dismiss callback clears
 * both.
 */
package com.lantavia.evrovio.appanomaly.bridge.event_handler

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.lantavia.appanomaly.sdk.commands.APP_ANOMALY
import com.lantavia.appanomaly.sdk.commands.AppAnomalyAlert
import com.lantavia.evrovio.appanomaly.internal.model.notifications.AppAnomalyThreatDetectedNotificationPayload
import com.lantavia.evrovio.appanomaly.internal.model.settings.feature.AppAnomalyEventOverlaySettings
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AppAnomalyEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.helper.EventHandlersOverlaysShowHelper
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.model.OPAppThreatRemovalEvent
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.areAppOverlaysEnabled
import com.lantavia.evrovio.util.notifications.createNotification
import com.lantavia.evrovio.util.notifications.createNotificationPendingIntent
import com.lantavia.evrovio.util.resolveAppIconByPackage
import com.lantavia.evrovio.util.resolveAppNameByPackage
import com.lantavia.evrovio.util.uninstallApp

import com.squareup.moshi.Moshi

import app.config.service.AppConfigService
import app.config.service.UiConfigSettingsService

import notifications4.NotificationEmitter

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import overlays.OverlayViewFactory

import resources.AppStrings

import appanomaly.AppAnomalyService
import android.app.NotificationManager

internal class AppAnomalyEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val evrovioOverlaysManager: EvrovioOverlaysManager,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val service: AppAnomalyService,
    private val inAppNotificationsManager: NotificationEmitter,
    private val uiConfigSettingsService: UiConfigSettingsService,
    private val appConfigService: AppConfigService
) : AppAnomalyEventHandler {

    /**
     * Holds the overlay currently shown so its buttons can dismiss it. It is set in
     * showAppAnomalyEventOverlayDialog and reset to null by the builder's dismiss callback.
     */
    private var appAnomalyAutoScanOverlayDialog: AlertDialog? = null
    /**
     * Makes handleOnAppAnomalyAlertAction handle alerts one at a time, so the check of the shared
     * overlay-open flag and its later set cannot interleave between two alerts.
     */
    private val mutex = Mutex()

    /**
     * Builds the system notification for one alert and also emits the same payload in-app. Returns
     * the notification with its id, or null when the settings are missing or createNotification
     * yields null.
     */
    private fun createOrUpdateAppAnomalyDetectedNotification(
        appAnomalyAlert: AppAnomalyAlert,
        notificationSettings: NotificationSettings?,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ):
        Pair<Notification, Int>? {

        // Null settings abort before anything is emitted, so neither the in-app payload nor a
        // system notification is produced.
        if (notificationSettings == null) {
            DebugLogger.e(
                "$PLUGIN_TAG createOrUpdateAntimalwareThreatDetectedNotification",
                "failed - on antimalware threat detected notification settings not available"
            )
            return null
        }

        val appName = resolveAppNameByPackage(context, appAnomalyAlert.packageName ?: "")
        // The id is the settings id offset by the package name's hash, so each package gets its
        // own slot and a repeated alert for the same package replaces its notification instead of
        // stacking. The sum is Int arithmetic and wraps silently on overflow.
        val notificationId = notificationSettings.id + (appAnomalyAlert.packageName ?: "").hashCode()

        // The inner payload is serialized to JSON, nested as a string inside the outer
        // NotificationPayload, and that outer model is serialized again for the pending intent.
        val notificationPayload = AppAnomalyThreatDetectedNotificationPayload(
            appAnomalyAlert.packageName ?: "",
            appName,
            requiresScanNow = true,
            requiresUninstall = true
        )

        val serializedNotificationPayload = moshi
            .adapter(AppAnomalyThreatDetectedNotificationPayload::class.java)
            .toJson(notificationPayload)

        // The settings id doubles as the notification type, and createdAt is the current epoch
        // milliseconds rendered as a string.
        val internalNotificationPayloadModel = NotificationPayload(
            id = notificationId,
            timestamp = "${System.currentTimeMillis()}",
            inAppNotificationId = "${notificationSettings.id}",
            data = serializedNotificationPayload
        )

        val serializedInternalNotificationPayloadModel = moshi
            .adapter(NotificationPayload::class.java)
            .toJson(internalNotificationPayloadModel)

        // The in-app copy is emitted before the system notification is built, so it goes out even
        // if createNotification later returns null.
        inAppNotificationsManager.emitPayload(
            internalNotificationPayloadModel,
            eventEmitter
        )

        // Tapping the notification delivers the doubly serialized payload, keyed by the same id as
        // the notification.
        val notificationIntentPendingIntent = createNotificationPendingIntent(
            context = context,
            requestCode = notificationId,
            notificationPayloadJson = serializedInternalNotificationPayloadModel
        )

        // The settings message is used as a format string whose only argument is the resolved app
        // name.
        val notification = createNotification(
            context = context,
            notificationTitle = notificationSettings.title,
            notificationMessage = String.format(
                notificationSettings.message,
                appName
            ),
            channelSettings = notificationSettings.channelSettings,
            pendingIntent = notificationIntentPendingIntent,
            channelImportance = NotificationManager.IMPORTANCE_MAX,
            visibility = Notification.VISIBILITY_PUBLIC
        )

        return notification?.let { Pair(it, notificationId) }
    }

    /**
     * Forwards a threat-removal event to the caller's emitter, always with false as the second
     * argument.
     */
    @Suppress("SameParameterValue")
    private fun emitThreatRemovedEvent(
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
        eventModel: EventContainerModel
    ) {
        eventEmitter(
            eventModel,
            false
        )
    }

    /**
     * Reads the overlay texts from string resources on every call. instructionLabel is left empty
     * and the corner radius is fixed at 100.
     */
    private fun getAppAnomalyEventOverlaySettings():
        AppAnomalyEventOverlaySettings {
        return AppAnomalyEventOverlaySettings(
            id = 1028,
            title = context.getString(AppStrings.overlayHeaderTitle),
            threatLabel = context.getString(AppStrings.overlayThreatDetectedMessage),
            message = context.getString(AppStrings.overlayHeaderDescription),
            infoMessage = context.getString(AppStrings.overlayInstructionValue),
            positiveButtonText = context.getString(AppStrings.overlayUninstallActionText),
            negativeButtonText = context.getString(AppStrings.overlayAddToExceptionActionText),
            actionUninstallSuccessMessage = context.getString(AppStrings.appAnomalyOverlayUninstallSuccess),
            actionUninstallErrorMessage = context.getString(AppStrings.appAnomalyOverlayUninstallError),
            actionAddToExceptionSuccessMessage = context.getString(AppStrings.appAnomalyOverlayAddToExceptionSuccess),
            actionAddToExceptionErrorMessage = context.getString(AppStrings.appAnomalyOverlayAddToExceptionError)
        )
    }

    /**
     * Handles one serialized alert. It decodes the alert, keeps only codes listed in
     * appAnomalyThreatScanResultStatusesToBeProcessed, hands the notification to the manager that
     * applies the user's preference, then tries to open the overlay.
     */
    private suspend fun handleOnAppAnomalyAlertAction(
        eventJson: String,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        mutex.withLock {
            try {
                // A null decode result leaves the lock without doing anything.
                val eventContainerModel = moshi
                    .adapter(EventContainerModel::class.java)
                    .fromJson(eventJson) ?: return@withLock

                // The cast throws if the container holds another event type. The catch below logs
                // that and every other failure, so nothing propagates to processEvent.
                val evtAlert = eventContainerModel.event as APP_ANOMALY.EVT_ALERT
                if (appAnomalyThreatScanResultStatusesToBeProcessed.contains(evtAlert.alert.code)) {
                    // The settings are built inline with id 1028, the configured app name as title
                    // and the security channel. The null-settings branch of
                    // createOrUpdateAppAnomalyDetectedNotification is therefore never taken from
                    // here.
                    val createNotificationResult =
                        createOrUpdateAppAnomalyDetectedNotification(
                            evtAlert.alert,
                            NotificationSettings(
                                1028,
                                appConfigService.getAppConfig().appName,
                                context.getString(AppStrings.threatDetectedNotificationMessage),
                                createDefaultNotificationChannelSettings(
                                    context = context,
                                    type = NotificationChannelType.SECURITY,
                                    appConfig = appConfigService.getAppConfig()
                                )
                            ),
                            eventEmitter
                        )

                    // Whether the notification actually appears is decided by the notifications
                    // manager according to user preference.
                    createNotificationResult?.let {
                        evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
                            context = context,
                            notification = it.first,
                            notificationId = it.second
                        )
                    }

                    // The overlay is attempted even when no notification was built, and its own
                    // guards may still skip it.
                    showAppAnomalyEventOverlayDialog(
                        evtAlert.alert,
                        getAppAnomalyEventOverlaySettings(),
                        eventEmitter
                    )
                }
            } catch (throwable: Throwable) {
                DebugLogger.e("$PLUGIN_TAG handleOnAppAnomalyAlertAction", "failed", throwable)
            }
        }
    }

    /**
     * Asks the SDK to exempt the package and handles the outcome in a callback. On success it
     * emits a threat-removal event marked whitelisted and shows a toast naming the app. On error
     * it shows the error toast and logs the message.
     */
    private fun resolveAppAnomalyAddToExceptionsAction(
        data: AppAnomalyAlert,
        overlaySettings: AppAnomalyEventOverlaySettings,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
        itemName: String
    ) {
        service.addException(
            packageName = data.packageName ?: ""
        ) {
            when (it) {
                is EvroVioResponse.Success -> {
                    // Only the success branch emits the removal event, and here whitelisted is set
                    // to true.
                    emitThreatRemovedEvent(
                        eventEmitter = eventEmitter,
                        eventModel = EventContainerModel(
                            timestamp = System.currentTimeMillis(),
                            event = OPAppThreatRemovalEvent(
                                appPackageToBeUninstalled = data.packageName ?: "",
                                isFromAppAnomalyAddToException = true
                            )
                        )
                    )

                    // actionAddToExceptionSuccessMessage is a format string that receives the
                    // display name resolved when the overlay was built.
                    Toast.makeText(
                        context,
                        String.format(
                            overlaySettings.actionAddToExceptionSuccessMessage,
                            itemName
                        ),
                        Toast.LENGTH_SHORT
                    ).show()

                    DebugLogger.e(
                        "$PLUGIN_TAG AppAnomaly",
                        "offline AddToExceptionsAction success"
                    )
                }
                is EvroVioResponse.Error -> {
                    Toast.makeText(
                        context,
                        overlaySettings.actionAddToExceptionErrorMessage,
                        Toast.LENGTH_SHORT
                    ).show()

                    DebugLogger.e(
                        "$PLUGIN_TAG AppAnomaly",
                        "offline AddToExceptionsAction error: ${it.error.message}"
                    )
                }
            }
        }
    }

    /**
     * Starts uninstalling the flagged package. A false result from uninstallApp shows the error
     * toast and returns without emitting. Otherwise it emits a threat-removal event that leaves
     * whitelisted at its default.
     */
    private fun resolveAppAnomalyUninstallAction(
        data: AppAnomalyAlert,
        overlaySettings: AppAnomalyEventOverlaySettings,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        val uninstallResult = uninstallApp(
            context = context,
            appPackageName = data.packageName ?: ""
        )

        if (!uninstallResult) {
            Toast.makeText(
                context,
                overlaySettings.actionUninstallErrorMessage,
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        emitThreatRemovedEvent(
            eventEmitter = eventEmitter,
            eventModel = EventContainerModel(
                timestamp = System.currentTimeMillis(),
                event = OPAppThreatRemovalEvent(
                    appPackageToBeUninstalled = data.packageName ?: ""
                )
            )
        )
    }

    /**
     * Shows the uninstall/exception overlay for one alert. Each of three guards returns silently:
     * app overlays are disabled, an overlay tracked by the shared flag is already open, or the
     * alert code is not in the processed list.
     */
    @SuppressLint("DiscouragedApi")
    fun showAppAnomalyEventOverlayDialog(
        data: AppAnomalyAlert,
        overlaySettings: AppAnomalyEventOverlaySettings,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        if (!areAppOverlaysEnabled(context)) {
            /**
             * do nothing
             */

            return
        }

        // The flag lives in the shared helper, so an overlay opened through it by any handler
        // blocks this one too. It is set after show and cleared by the dismiss callback below.
        if (EventHandlersOverlaysShowHelper.isAntimalwareAutoEventsOverlayDialogOpened) {
            /**
             * do nothing
             */

            return
        }

        // Repeats the code filter because this method is public and can be called without going
        // through handleOnAppAnomalyAlertAction.
        if (!appAnomalyThreatScanResultStatusesToBeProcessed.contains(data.code)) {
            /**
             * do nothing
             */

            return
        }

        val itemName = resolveAppNameByPackage(
            context = context,
            packageName = data.packageName ?: ""
        )

        // Both button lambdas run their action first and then dismiss the dialog held in the
        // field, which by then refers to the dialog created below.
        val view = OverlayViewFactory.createView(
            context = context,
            itemName = itemName,
            threatMessage = overlaySettings.threatLabel,
            itemIcon = resolveAppIconByPackage(
                context = context,
                packageName = data.packageName ?: ""
            ),
            settings = overlaySettings,
            uninstallAction = {
                resolveAppAnomalyUninstallAction(
                    data = data,
                    overlaySettings = overlaySettings,
                    eventEmitter = eventEmitter
                )

                appAnomalyAutoScanOverlayDialog?.dismiss()
            },
            addToExceptionsAction = {
                resolveAppAnomalyAddToExceptionsAction(
                    data = data,
                    overlaySettings = overlaySettings,
                    eventEmitter = eventEmitter,
                    itemName = itemName
                )

                appAnomalyAutoScanOverlayDialog?.dismiss()
            },
            themeData = uiConfigSettingsService.getThemeData(),
            isDarkModeEnabled = uiConfigSettingsService.isDarkThemeActive()
        )

        // Build the dialog using the custom view.
        val alertDialogBuilder = evrovioOverlaysManager.createOverlayDialogBuilder(view) {
            // Dismiss callback that clears the shared flag and the field so the next alert can
            // open a new overlay.
            EventHandlersOverlaysShowHelper.isAntimalwareAutoEventsOverlayDialogOpened = false

            appAnomalyAutoScanOverlayDialog = null
        }

        // Create and show the dialog.
        appAnomalyAutoScanOverlayDialog = evrovioOverlaysManager.createOverlayDialog(alertDialogBuilder)
        // The ?. call skips show when createOverlayDialog returns null.
        appAnomalyAutoScanOverlayDialog?.show()

        // Marks an overlay as open for every caller that checks the shared helper, until the
        // dismiss callback clears it.
        EventHandlersOverlaysShowHelper.isAntimalwareAutoEventsOverlayDialogOpened = true
    }

    override val isSupportedEventHandler: Boolean get() {
        return true
    }

    /**
     * Returns true only for APP_ANOMALY.EVT_ALERT and false for every other event type.
     */
    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return (event is APP_ANOMALY.EVT_ALERT)
    }

    /**
     * Every call throws, because this handler works through processEvent instead.
     */
    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(
        event: Events,
        isForegroundEventsDataFlow: Boolean?
    ): Boolean {
        throw IllegalAccessException(
            "AppAnomalyEventHandler - shouldSendEventToApp - not supported"
        )
    }

    /**
     * Also throws on every call, so this handler never wraps events itself.
     */
    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException(
            "AppAnomalyEventHandler - transformEventAndWrapWithEventContainerModel - not supported"
        )
    }

    /**
     * Dispatches on the fully qualified JVM class name of EVT_ALERT and ignores any other
     * eventType string. The suspend call waits for the mutex, so alerts are handled one after
     * another.
     */
    override suspend fun processEvent(
        eventType: String,
        eventData: String,
        isForegroundEventDataFlow: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        when (eventType) {
            APP_ANOMALY.EVT_ALERT::class.java.name -> {
                handleOnAppAnomalyAlertAction(
                    eventJson = eventData,
                    eventEmitter = eventEmitter
                )
            }
            else -> {
                /**
                 * do nothing
                 * not supported
                 */
            }
        }
    }
}
