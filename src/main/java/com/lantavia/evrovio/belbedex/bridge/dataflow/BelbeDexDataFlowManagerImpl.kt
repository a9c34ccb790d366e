/*
 * Sends each event as a JSON string, either straight to a live event sink or into offline file
 * storage, and then always hands it on to the event handlers controller. The mode rests on shared
 * state: the sink, a foreground flag and a guard for replaying stored events. The expected order
 * is to set the sink with setForegroundEventsCommunicationParams, then call
 * onAppReadyToReceiveEvents, which switches to foreground and replays stored events.
 * switchToBackgroundDataFlow clears all of this state again.
 */
package com.lantavia.evrovio.belbedex.bridge.dataflow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import belbedex.storage.OfflineJsonFilesManager
import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.BelbeDexDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import eventhandler.EventHandlersController
import io.flutter.plugin.common.EventChannel.EventSink
import com.squareup.moshi.Moshi

internal class BelbeDexDataFlowManagerImpl(
    private val appCoroutineScope: AppCoroutineScope,
    private val jsonFilesManager: OfflineJsonFilesManager,
    private val eventHandlersController: EventHandlersController,
    private val moshi: Moshi
) : BelbeDexDataFlowManager {

    /**
     * Null until a sink is passed in, and set back to null when switching to background. While it
     * is null, events take the offline branch.
     */
    private var eventsEventSink: EventSink? = null

    /**
     * Stops stored events from being replayed twice in one foreground session. Only
     * switchToBackgroundDataFlow clears it.
     */
    private var isAlreadySendingStoredEvents: Boolean = false
    private var foregroundEventsDataFlow: Boolean = false

    override val isForegroundEventsDataFlow: Boolean
        get() = foregroundEventsDataFlow

    private fun resetAllForegroundCommunicationParams() {
        resetForegroundEventsCommunicationParams()
    }

    private fun resetForegroundEventsCommunicationParams() {
        eventsEventSink = null
    }

    /**
     * Handle a data flow for an event
     *
     * @param eventModel Object that holds the event information
     * @param shouldNotSendEventToApp Whether the JSON string of the event should be sent to the app
     * or not
     * @param eventEmitter Callback handed on to the event handlers controller
     */
    override fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (eventModel: EventContainerModel, shouldNotSendEventToApp: Boolean) -> Unit
    ) {
        // If serialization throws, the result is null and the event is dropped. It is not sent,
        // not stored and not passed to the handlers controller.
        val eventModelToBeEmitted = try {
            moshi
                .adapter(EventContainerModel::class.java)
                .toJson(eventModel)
        } catch (e: Exception) {
            DebugLogger.e(
                "$PLUGIN_TAG events delegate",
                "BelbeDexDataFlowManager Error when trying to serialize received event: ${eventModel.event}",
                e
            )
            null
        }

        if (eventModelToBeEmitted == null) {
            DebugLogger.e(
                "$PLUGIN_TAG events delegate",
                "BelbeDexDataFlowManager Error when trying to handle received event: ${eventModel.event}"
            )
            return
        }

        // The class name of the event payload serves as the key both for storage and for the
        // handlers controller.
        val moduleEventClassName = eventModel.event::class.java.name

        when {
            shouldNotSendEventToApp -> {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "$moduleEventClassName - BelbeDexDataFlowManager event data flow - Should Not Send Event To App"
                )
            }

            // Both conditions must hold. In foreground with no sink, the event falls through to
            // storage.
            isForegroundEventsDataFlow && eventsEventSink != null -> {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "$moduleEventClassName - event data flow - online"
                )
                eventsEventSink?.success(eventModelToBeEmitted)
            }

            else -> {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "$moduleEventClassName - BelbeDexDataFlowManager event data flow - offline"
                )
                // Keep the event so it can be delivered once the app is in the foreground
                appCoroutineScope.launch(Dispatchers.IO) {
                    jsonFilesManager.storeEventJsonString(
                        moduleEventClassName,
                        eventModelToBeEmitted
                    )
                }
            }
        }

        // Runs for every event that serialized, whichever branch was taken, even when
        // shouldNotSendEventToApp is true. It gets the foreground flag as it stands at this point.
        eventHandlersController.handleEvent(
            moduleEventClassName,
            eventModelToBeEmitted,
            isForegroundEventsDataFlow,
            eventEmitter
        )
    }

    override fun handleResumeWithStoredEventsData() {
        // For example, if this is called twice in foreground, only the first call reads the stored
        // events. Later calls do nothing until a switch to background resets the guard.
        if (isForegroundEventsDataFlow && !isAlreadySendingStoredEvents) {
            isAlreadySendingStoredEvents = true

            appCoroutineScope.launch(Dispatchers.IO) {
                jsonFilesManager.readAndSendEventJsonStrings { eventJson ->
                    eventJson?.let {
                        // Null entries are skipped. The sink is read at each callback, so if it
                        // has been reset by then, the stored event is not delivered.
                        appCoroutineScope.launch(Dispatchers.Main) {
                            eventsEventSink?.success(it)
                        }
                    }
                }
            }
        }
    }

    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean {
        // Only chat alert events need the dedicated flow. Every other event returns false.
        return when (event) {
            is CHAT_PROTECTION.EVT_CHAT_ALERT -> {
                true
            }

            else -> false
        }
    }

    override fun onAppReadyToReceiveEvents() {
        // isSupportedDataFlow is always true here, so only the sink decides. Calling this before a
        // sink is set only logs.
        if (isSupportedDataFlow && eventsEventSink != null) {
            switchToEventsForegroundDataFlow()
            handleResumeWithStoredEventsData()
        } else {
            DebugLogger.i(
                PLUGIN_TAG,
                "BelbeDexDataFlowManager onAppReadyToReceiveEvents - not ready: $isSupportedDataFlow , $eventsEventSink"
            )
        }
    }

    override fun setForegroundEventsCommunicationParams(eventsEventSink: EventSink?) {
        this.eventsEventSink = eventsEventSink
    }

    override fun switchToBackgroundDataFlow() {
        // Clearing the guard lets the next foreground switch replay stored events again.
        foregroundEventsDataFlow = false
        isAlreadySendingStoredEvents = false
        resetAllForegroundCommunicationParams()
        jsonFilesManager.disable()
        DebugLogger.i(
            PLUGIN_TAG,
            "BelbeDexDataFlowManager switchToBackgroundDataFlow"
        )
    }

    override fun switchToEventsForegroundDataFlow() {
        // Does not replay stored events by itself. handleResumeWithStoredEventsData does that when
        // it is called afterwards.
        foregroundEventsDataFlow = true
        jsonFilesManager.enable()
        DebugLogger.i(
            PLUGIN_TAG,
            "BelbeDexDataFlowManager switchToEventsForegroundDataFlow"
        )
    }

    override val isSupportedDataFlow: Boolean
        get() = true
}
