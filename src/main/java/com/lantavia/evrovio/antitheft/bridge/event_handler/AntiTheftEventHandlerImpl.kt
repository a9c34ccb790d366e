/*
 * Shows an alarm overlay when an anti-theft alarm event arrives, optionally playing an alert sound
 * while it is visible. processEvent routes the event by class name to handleOnAlarmReceivedAction.
 * That method decodes the JSON, builds overlay settings from string resources and calls
 * showAntiTheftAlertAlarmOverlayDialog, all while holding a mutex. The dialog reference and the
 * opened flag are shared state: they are set when the dialog is shown and cleared by the overlay
 * builder callback, so an alarm arriving while a dialog is open is dropped. The other pipeline
 * methods throw IllegalAccessException, so this handler is driven only through processEvent.
 */
package com.lantavia.evrovio.antitheft.bridge.event_handler

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.lantavia.antitheft.sdk.commands.ANTITHEFT
import com.lantavia.evrovio.antitheft.internal.model.settings.feature.AntiTheftAlertAlarmOverlaySettings
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntiTheftEventHandler
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.areAppOverlaysEnabled
import com.squareup.moshi.Moshi
import kotlinx.coroutines.sync.Mutex
import overlay.AlarmOverlayFactory
import resources.R
import antitheft.AntiTheftService
import app.config.service.UiConfigSettingsService

class AntiTheftEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val evrovioOverlaysManager: EvrovioOverlaysManager,
    private val antiTheftService: AntiTheftService,
    private val uiConfigSettingsService: UiConfigSettingsService,
) : AntiTheftEventHandler {

    /**
     * Kept in a field so the deactivate callback can dismiss whichever dialog is current; the
     * builder callback resets it to null.
     */
    private var antiTheftAlarmOverlayDialog: AlertDialog? = null
    /**
     * Prevents stacked overlays: it is true from show until the builder callback runs.
     */
    private var isAntiTheftAlarmOverlayDialogOpened = false
    /**
     * Makes calls to handleOnAlarmReceivedAction run one at a time, so the opened-flag check and
     * set for one alarm finish before the next alarm is decoded.
     */
    private val mutex = Mutex()

    override val isSupportedEventHandler: Boolean get() {
        return true
    }

    /**
     * Only EVT_ALARM_RECEIVED is claimed; every other Events value returns false.
     */
    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return when (event) {
            is ANTITHEFT.EVT_ALARM_RECEIVED -> true
            else -> false
        }
    }

    /**
     * This handler does not use that path, so any call throws.
     */
    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(
        event: Events,
        isForegroundEventsDataFlow: Boolean?
    ): Boolean {
        throw IllegalAccessException("AntiTheftEventHandler - shouldSendEventToApp - not supported")
    }

    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("AntiTheftEventHandler - transformEventAndWrapWithEventContainerModel - not supported")
    }

    override suspend fun processEvent(
        eventClassName: String,
        eventUnencryptedJson: String,
        isForegroundEventsDataFlow: Boolean,
        defaultProcessEvent: (
            eventContainerModel: EventContainerModel,
            isForegroundEventsDataFlow: Boolean
        ) -> Unit
    ) {
        // Matches on the fully qualified class name of the event type; other names are ignored and
        // defaultProcessEvent is never called.
        when (eventClassName) {
            ANTITHEFT.EVT_ALARM_RECEIVED::class.java.name ->
                handleOnAlarmReceivedAction(eventUnencryptedJson)
            else -> Unit
        }
    }

    private suspend fun handleOnAlarmReceivedAction(eventUnencryptedJson: String) {
        // The lock is taken before try, so the finally unlock runs only once the lock is held.
        mutex.lock()
        try {
            // If Moshi returns null, the method returns early and finally still releases the lock.
            val eventContainerModel =
                moshi.adapter(EventContainerModel::class.java)
                    .fromJson(eventUnencryptedJson) ?: return
            // If the decoded event is another Events subtype, the cast throws; the catch below
            // logs it.
            val alarmEvent = eventContainerModel.event as ANTITHEFT.EVT_ALARM_RECEIVED
            val message = alarmEvent.message
            val playSound = alarmEvent.playSound
            showAntiTheftAlertAlarmOverlayDialog(
                message = message,
                playSound = playSound,
                overlaySettings = getAntiTheftAlarmOverlaySettings()
            )
        } catch (exception: Throwable) {
            // Catching Throwable means decode, cast and dialog errors are all logged and never
            // reach the caller.
            DebugLogger.e("$PLUGIN_TAG handleOnAlarmReceivedAction", "failed", exception)
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Settings are rebuilt on every alarm from localized resources, so they follow the locale in
     * effect at that moment.
     */
    private fun getAntiTheftAlarmOverlaySettings(): AntiTheftAlertAlarmOverlaySettings {
        return AntiTheftAlertAlarmOverlaySettings(
            imageId = 101,
            title = context.getString(R.string.dp_antitheft_alarm_ui),
            description = context.getString(R.string.dp_antitheft_alarm_ui_warning),
            deactivateText = context.getString(R.string.dp_circ_dismiss),
            titleText = context.getString(R.string.dp_antitheft_alarm_ui_title),
        )
    }

    @SuppressLint("DiscouragedApi")
    fun showAntiTheftAlertAlarmOverlayDialog(
        message: String?,
        playSound: Boolean,
        overlaySettings: AntiTheftAlertAlarmOverlaySettings
        ) {
        // If overlays are disabled or a dialog is already open, nothing is shown or played and the
        // alarm is not retried.
        if (areAppOverlaysEnabled(context) && !isAntiTheftAlarmOverlayDialogOpened) {

            val alertView =
                AlarmOverlayFactory.createView(
                    context = context,
                    message = message,
                    playSound = playSound,
                    antiTheftOverlaySettings = overlaySettings,
                    deactivateCallback = {
                        antiTheftAlarmOverlayDialog?.dismiss()
                    },
                    themeData = uiConfigSettingsService.getThemeData(),
                    isDarkModeActive = uiConfigSettingsService.isDarkThemeActive(),
                )

            val builder =
                evrovioOverlaysManager.createOverlayDialogBuilder(
                    contentView = alertView,
                    onDismissListener = {
                        if (playSound) {
                            antiTheftService.stopAlertSound { response ->
                                if (response is EvroVioResponse.Error) {
                                    DebugLogger.e(
                                        "$PLUGIN_TAG stopAlertSound",
                                        response.error.message
                                    )
                                }
                            }
                        }
                        isAntiTheftAlarmOverlayDialogOpened = false
                        antiTheftAlarmOverlayDialog = null
                    }
                )

            antiTheftAlarmOverlayDialog =
                evrovioOverlaysManager.createOverlayDialog(builder = builder)

            // The sound starts before show. A start error is only logged, and the dialog is still
            // displayed.
            if (playSound) {
                antiTheftService.startAlertSound { response ->
                    if (response is EvroVioResponse.Error) {
                        DebugLogger.e(
                            "$PLUGIN_TAG startAlertSound",
                            response.error.message
                        )
                    }
                }
            }

            antiTheftAlarmOverlayDialog?.show()
            // When reached through handleOnAlarmReceivedAction, the flag is set while the mutex is
            // still held.
            isAntiTheftAlarmOverlayDialogOpened = true
        }
    }
}
