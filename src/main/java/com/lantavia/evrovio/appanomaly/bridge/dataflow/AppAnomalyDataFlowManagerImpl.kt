/*
 * Routes each serialized SDK event either straight to the app through a Flutter event sink or into
 * file storage, and later replays stored events to the app. The event sink, the foreground flag
 * and the replay guard are shared state. A sink must be supplied through
 * setForegroundEventsCommunicationParams before onAppReadyToReceiveEvents can switch to foreground
 * and start the replay. switchToBackgroundDataFlow clears all three, so later events are stored
 * again. Every serialized event, whether sent, stored or suppressed, is also passed to the event
 * handlers controller along with the current foreground flag.
 */
package com.lantavia.evrovio.appanomaly.bridge.dataflow

import com.lantavia.appanomaly.sdk.commands.APP_ANOMALY
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.AppAnomalyDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

import com.squareup.moshi.Moshi

import eventhandler.EventHandlersController

import io.flutter.plugin.common.EventChannel.EventSink

import dataflow.AppAnomalyDataFlowHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppAnomalyDataFlowManagerImpl(
    private val appCoroutineScope: AppCoroutineScope,
    private val jsonFilesManager: AppAnomalyDataFlowHelper,
    private val eventHandlersController: EventHandlersController,
    private val moshi: Moshi
) : AppAnomalyDataFlowManager {

    /**
     * Null until a sink is supplied, and cleared again on the switch to background. Events reach
     * the app live only while this is non-null and foreground flow is on.
     */
    private var eventsEventSink: EventSink? = null

    /**
     * Stops a second replay coroutine from starting. Only switchToBackgroundDataFlow resets it, so
     * a replay starts at most once per foreground period.
     */
    private var isAlreadySendingStoredEvents: Boolean = false

    /**
     * True from switchToEventsForegroundDataFlow until switchToBackgroundDataFlow. It decides
     * between live sending and storage.
     */
    private var foregroundEventsDataFlow = false

    /**
     * Method responsible for RESET of all the current event communication parameters with the app
     */
    private fun resetAllForegroundCommunicationParams() {
        resetForegroundEventsCommunicationParams()
    }

    /**
     * Method responsible for RESET of the current event communication parameter with the app
     */
    private fun resetForegroundEventsCommunicationParams() {
        eventsEventSink = null
    }

    /**
     * Method that will send the event on the event channel if events channel communication is set else to storage
     *
     * @param eventModel         The [EventContainerModel] that was received from the [Module]
     */
    override fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {

        // Stays null if serialization throws. The event is then dropped below: it is not sent, not
        // stored and not passed to the handlers.
        var eventModelJson: String? = null
        try {
            eventModelJson = moshi.adapter(EventContainerModel::class.java).toJson(eventModel)
        } catch (exception: Exception) {
            DebugLogger.e(
                "$PLUGIN_TAG events delegate",
                "AppAnomalyDataFlowManager Error when trying to serialize received event: ${eventModel.event}",
                exception
            )
        }
        if (eventModelJson == null) {
            DebugLogger.e(
                "$PLUGIN_TAG events delegate",
                "AppAnomalyDataFlowManager Error when trying to handle received event: ${eventModel.event}"
            )
            return
        }
        // The runtime class name of the event object is the name given to both storage and the
        // handlers.
        val eventClassName = eventModel.event.javaClass.name
        // Suppressed events skip both the sink and storage, but they still reach the handlers
        // controller below.
        if (shouldNotSendEventToApp) {
            DebugLogger.i(
                PLUGIN_TAG,
                "$eventClassName - AppAnomalyDataFlowManager event data flow - Should Not Send Event To App"
            )
        } else {
            // Both checks are needed. A sink may be set before the app is ready (flag still
            // false), or it may be set to null while the flag stays true. In either case the event
            // is stored instead of lost.
            if (foregroundEventsDataFlow && eventsEventSink != null) {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "$eventClassName - AppAnomalyDataFlowManager event data flow - online"
                )
                eventsEventSink?.success(eventModelJson)
            } else {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "$eventClassName - AppAnomalyDataFlowManager event data flow - offline"
                )
                // The write runs on the IO dispatcher, so this method returns before the event is
                // saved.
                appCoroutineScope.launch(Dispatchers.IO) {
                    jsonFilesManager.saveEvent(
                        eventClassName,
                        eventModelJson
                    )
                }
            }
        }

        // Runs for every event that serialized, whatever route it took above.
        eventHandlersController.handleEvent(
            eventClassName,
            eventModelJson,
            foregroundEventsDataFlow,
            eventEmitter
        )
    }

    override fun handleResumeWithStoredEventsData() {
        if (foregroundEventsDataFlow) {
            if (!isAlreadySendingStoredEvents) {
                isAlreadySendingStoredEvents = true
                appCoroutineScope.launch(Dispatchers.IO) {
                    // Each non-null stored JSON string goes to whatever sink is current when it is
                    // read. If the sink has been cleared by then, the safe call skips it.
                    jsonFilesManager.consumeStoredEvents { jsonEventModel: String? ->
                        jsonEventModel?.let { safeJsonEventModel: String ->
                            eventsEventSink?.success(
                                safeJsonEventModel
                            )
                        }
                    }
                }
            }
        }
    }

    override fun isForegroundEventsDataFlow(): Boolean {
        return foregroundEventsDataFlow
    }

    /**
     * Only APP_ANOMALY.EVT_ALERT gives true; every other event gives false.
     */
    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean {
        return when (event) {
            is APP_ANOMALY.EVT_ALERT -> true
            else -> false
        }
    }

    override fun onAppReadyToReceiveEvents() {
        // isSupportedDataFlow always returns true here, so readiness depends only on a sink having
        // been set.
        if (isSupportedDataFlow() && eventsEventSink != null) {
            // The flag must be set first, because the replay does nothing unless foreground flow
            // is on.
            switchToEventsForegroundDataFlow()
            handleResumeWithStoredEventsData()
        } else {
            DebugLogger.i(
                PLUGIN_TAG,
                "AppAnomalyDataFlowManager onAppReadyToReceiveEvents - not ready: ${isSupportedDataFlow()} , $eventsEventSink"
            )
        }
    }

    override fun setForegroundEventsCommunicationParams(eventsEventSink: EventSink?) {
        this.eventsEventSink = eventsEventSink
    }

    override fun switchToBackgroundDataFlow() {
        foregroundEventsDataFlow = false
        // Reset so the next foreground switch can start a fresh replay.
        isAlreadySendingStoredEvents = false
        resetAllForegroundCommunicationParams()
        jsonFilesManager.onBackgroundDataFlow()
        DebugLogger.i(PLUGIN_TAG, "AppAnomalyDataFlowManager switchToBackgroundDataFlow")
    }

    override fun switchToEventsForegroundDataFlow() {
        foregroundEventsDataFlow = true
        jsonFilesManager.onForegroundDataFlow()
        DebugLogger.i(PLUGIN_TAG, "AppAnomalyDataFlowManager switchToEventsForegroundDataFlow")
    }

    override fun isSupportedDataFlow(): Boolean {
        return true
    }
}
