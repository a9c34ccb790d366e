/*
 * Routes serialized scam alert events either straight to the app over a Flutter event sink or into
 * JSON file storage, and then always passes them to the event handlers controller. Live delivery
 * needs both the foreground flag and a sink; otherwise events are stored and replayed later. The
 * host sets the sink first, then calls onAppReadyToReceiveEvents, which turns on foreground mode
 * and replays stored events. switchToBackgroundDataFlow clears the flags and the sink and pauses
 * file storage.
 */
package com.lantavia.evrovio.zenlavex.bridge.dataflow.controller

import com.lantavia.evrovio.bridge.sdkmodules.dataflow.ZenlaVexDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.squareup.moshi.Moshi
import eventhandler.EventHandlersController
import io.flutter.plugin.common.EventChannel
import storage.ScamAlertStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ZenlaVexDataFlowManagerImpl(
    private val appCoroutineScope: AppCoroutineScope,
    private val jsonFilesManager: ScamAlertStorage,
    private val eventHandlersController: EventHandlersController,
    private val moshi: Moshi,
) :
    ZenlaVexDataFlowManager {

    private var eventsEventSink: EventChannel.EventSink? = null
    private var isForegroundEventsDataFlow: Boolean = false
    /**
     * Keeps repeated resume calls from starting more than one replay while in foreground; only
     * switchToBackgroundDataFlow clears it.
     */
    private var isAlreadySendingStoredEvents = false

    private fun resetAllForegroundCommunicationParams() {
        resetForegroundEventsCommunicationParams()
    }

    private fun resetForegroundEventsCommunicationParams() {
        eventsEventSink = null
    }

    /**
     * A serialization failure logs and returns early, so neither the sink, the storage nor the
     * controller sees the event. shouldNotSendEventToApp skips both delivery paths but still
     * reaches the controller.
     */
    override fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ) {
        val eventJson = try {
            moshi.adapter(EventContainerModel::class.java).toJson(eventModel)
        } catch (e: Exception) {
            DebugLogger.e(
                PLUGIN_TAG + " events delegate",
                "ZenlaVexDataFlowManager Error when trying to serialize received event: ${eventModel.event}",
                e
            )
            null
        }

        if (eventJson == null) {
            DebugLogger.e(
                PLUGIN_TAG + " events delegate",
                "ZenlaVexDataFlowManager Error when trying to handle received event: ${eventModel.event}"
            )
            return
        }

        // The runtime class name is the key used both for storage and for the controller.
        val eventName = eventModel.event.javaClass.name

        if (shouldNotSendEventToApp) {
            DebugLogger.i(PLUGIN_TAG, "$eventName - ZenlaVexDataFlowManager event data flow - Should Not Send Event To App")
        } else {
            // Both checks matter: a sink can be set before the flag flips, and the flag can stay
            // true after a null sink is passed in.
            if (isForegroundEventsDataFlow && eventsEventSink != null) {
                DebugLogger.i(PLUGIN_TAG, "$eventName - event data flow - online")
                eventsEventSink?.success(eventJson)
            } else {
                DebugLogger.i(PLUGIN_TAG, "$eventName - ZenlaVexDataFlowManager event data flow - offline")
                // Keep the event so it can be delivered once the app listens again
                appCoroutineScope.launch(Dispatchers.IO) {
                    jsonFilesManager.storeEvent(eventName, eventJson)
                }
            }
        }
        // Runs for every serialized event, including skipped and stored ones, and reports the
        // current foreground state.
        eventHandlersController.handleEvent(eventName, eventJson, isForegroundEventsDataFlow, eventEmitter)
    }

    override fun handleResumeWithStoredEventsData() {
        // Replays on a coroutine; null items are skipped, and if the sink is cleared mid-replay
        // the ?. call drops the remaining items.
        if (isForegroundEventsDataFlow && !isAlreadySendingStoredEvents) {
            isAlreadySendingStoredEvents = true
            appCoroutineScope.launch(Dispatchers.IO) {
                jsonFilesManager.readStoredEvents {
                    if (it != null) {
                        appCoroutineScope.launch(Dispatchers.Main) { eventsEventSink?.success(it) }
                    }
                }
            }
        }
    }

    override fun isForegroundEventsDataFlow(): Boolean = isForegroundEventsDataFlow

    /**
     * Only notification and SMS alert events ask for the dedicated flow.
     */
    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean =
        event is SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT || event is SCAM_ALERT.EVT_ON_SMS_ALERT

    override fun isSupportedDataFlow(): Boolean = true

    /**
     * Without a sink this only logs, leaving foreground mode off, so events keep going to storage.
     */
    override fun onAppReadyToReceiveEvents() {
        if (isSupportedDataFlow() && eventsEventSink != null) {
            switchToEventsForegroundDataFlow()
            handleResumeWithStoredEventsData()
        } else {
            DebugLogger.i(PLUGIN_TAG, "ZenlaVexDataFlowManager onAppReadyToReceiveEvents - not ready: ${isSupportedDataFlow()} , $eventsEventSink")
        }
    }

    override fun setForegroundEventsCommunicationParams(eventsEventSink: EventChannel.EventSink?) {
        this.eventsEventSink = eventsEventSink
    }

    /**
     * Clearing the replay guard lets the next ready call replay again; since the sink is cleared,
     * a new one must be set before that.
     */
    override fun switchToBackgroundDataFlow() {
        isForegroundEventsDataFlow = false
        isAlreadySendingStoredEvents = false
        resetAllForegroundCommunicationParams()
        jsonFilesManager.pause()
        DebugLogger.i(PLUGIN_TAG, "ZenlaVexDataFlowManager switchToBackgroundDataFlow")
    }

    /**
     * Sets the flag without checking the sink; handleEventDataFlow still stores events while the
     * sink is null.
     */
    override fun switchToEventsForegroundDataFlow() {
        isForegroundEventsDataFlow = true
        jsonFilesManager.resume()
        DebugLogger.i(PLUGIN_TAG, "ZenlaVexDataFlowManager switchToEventsForegroundDataFlow")
    }
}
