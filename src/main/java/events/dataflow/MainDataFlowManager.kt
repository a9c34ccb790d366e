/*
 * Routes events to the Flutter side through an EventChannel sink while a foreground is active, and
 * otherwise stores their JSON through the offline files manager for later replay. Each event is
 * serialized once with Moshi, then sent, stored or skipped, and is always passed to the handlers
 * controller with the current foreground flag. onAppReady needs a sink from an earlier
 * setEventSink call, and switchToBackground drops the sink and allows the replay to run again.
 */
package events.dataflow

import account.offline.storage.MainOfflineJsonFilesManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi
import eventhandler.EventHandlersController
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The data flow manager handles the foreground data flow of events.
 *
 * The data flow is active only when a foreground is ready
 *
 * The manager
 * - captures incoming events and processes them in the correct data flow
 *
 * The data flow semantics:
 * - switchToForeground - this means that a foreground interface is available
 * - switchToBackground - no foreground interface is available
 * - onAppReady - callback from the app announcing that the event sink was set and that it's ready to receive events
 * - setEventSink - set the channel used for sending to dart
 * - handleEventDataFlow - an event was received - send it to dart or store it, then handle it
 */
class MainDataFlowManager(
    private val appCoroutineScope: AppCoroutineScope,
    private val jsonFilesManager: MainOfflineJsonFilesManager,
    private val eventHandlersController: EventHandlersController,
    private val moshi: Moshi
) {

    // regular means is in foreground (app defined)
    private var foregroundActive = false

    /**
     * Limits the replay of stored events to once per foreground period; switchToBackground resets
     * it.
     */
    private var storedEventsResumed = false

    private var eventSink: EventChannel.EventSink? = null

    val isForeground get() = foregroundActive
    /**
     * Always true, so readiness in onAppReady depends only on whether a sink was set.
     */
    fun isReady() = true

    fun onAppReady() {
        // Without a sink nothing changes: the manager stays in background mode and stored events
        // stay stored.
        if (isReady() && eventSink != null) {
            switchToForeground()
            handleResumeWithStoredEventsData()
        } else {
            DebugLogger.i(PLUGIN_TAG,"MainDataFlowManager onAppReadyToReceiveEvents - not ready: ${isReady()} , $eventSink")
        }
    }
    
    fun resetEventSink() {
        clearEventSink()
    }

    /**
     * Send the stored but unsent events to foreground.
     */
    fun handleResumeWithStoredEventsData() {
        if (foregroundActive && !storedEventsResumed) {
            storedEventsResumed = true
            // The replay runs on the main dispatcher, so this method returns before anything is
            // sent; each stored JSON string goes through the sink and null strings are skipped.
            appCoroutineScope.launch(Dispatchers.Main) {
                jsonFilesManager.readAndSendEventJsonStrings { json ->
                    json?.let {
                        appCoroutineScope.launch(Dispatchers.Main) { eventSink?.success(it) }
                    }
                }
            }
        }
    }

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    fun clearEventSink() {
        eventSink = null
    }

    fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (model: EventContainerModel, enable: Boolean) -> Unit
    ) {
        val moshi = moshi

        // A serialization exception becomes null, and null from either path is logged and ends the
        // method before any sending, storing or handling.
        val eventModelJson = try {
            moshi.adapter(EventContainerModel::class.java).toJson(eventModel)
        } catch (e: Exception) {
            DebugLogger.e(
                "$PLUGIN_TAG events delegate",
                "MainDataFlowManager Error when trying to serialize received event: ${eventModel.event}", e
            )
            null
        } ?: run {
            DebugLogger.e(
                "$PLUGIN_TAG events delegate",
                "MainDataFlowManager Error when trying to handle received event: ${eventModel.event}"
            )
            return
        }

        // The wrapped event's runtime class name is the name passed to storage and to the handlers
        // controller.
        val eventName = eventModel.event::class.java.name

        // When sending is suppressed the event is neither sent nor stored, yet it still reaches
        // the handlers controller below.
        if (shouldNotSendEventToApp) {
            DebugLogger.i(PLUGIN_TAG, "$eventName - MainDataFlowManager event data flow - Should Not Send Event To App")
        } else {
            // send event to application
            if (foregroundActive && eventSink != null) {
                DebugLogger.i(PLUGIN_TAG, "$eventName - MainDataFlowManager event data flow - online")
                eventSink?.success(eventModelJson)
            } else {
                // Reached in background and also when the foreground is active but no sink was
                // set; the store call is launched on the main dispatcher and not awaited.
                DebugLogger.i(PLUGIN_TAG, "$eventName - MainDataFlowManager event data flow - offline")
                // store event as the application is not available
                appCoroutineScope.launch(Dispatchers.Main) {
                    jsonFilesManager.storeEventJsonString(eventName, eventModelJson)
                }
            }
        }

        // handle event regardless if it was stored or not
        eventHandlersController.handleEvent(eventName, eventModelJson, foregroundActive, eventEmitter)
    }

    /**
     * While in foreground we are able to send the events to dart.
     * We should also send any stored and unsent events from native to the foreground implementation.
     */
    fun switchToForeground() {
        foregroundActive = true
        // This only switches state; stored events are replayed separately by
        // handleResumeWithStoredEventsData, which onAppReady calls right after.
        jsonFilesManager.enable()
        DebugLogger.i(PLUGIN_TAG, "MainDataFlowManager switchToEventsForegroundDataFlow")
    }

    /**
     * While in background we should not attempt to send the events to dart as the engine is not ready.
     * We should store those and send them when foreground (switchToForeground) is re-established.
     */
    fun switchToBackground() {
        foregroundActive = false
        // Clearing this flag lets the next foreground period replay stored events again, and
        // dropping the sink makes events arriving now be stored.
        storedEventsResumed = false
        resetEventSink()
        jsonFilesManager.disable()
        DebugLogger.i(PLUGIN_TAG, "MainDataFlowManager switchToBackgroundDataFlow")
    }
}
