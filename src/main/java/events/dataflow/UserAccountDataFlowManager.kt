/*
 * Delivers the user-account events (subscription changes, wrong credentials) to the Flutter side
 * through the evrovio_events_user_account sink while a foreground is active, and otherwise stores
 * their JSON through the user-account offline files manager, replaying the stored strings once per
 * foreground period. It works like PushNotificationsDataFlowManager.
 */
package events.dataflow

import account.offline.storage.UserAccountOfflineJsonFilesManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.OPEventSubscriptionChanged
import com.lantavia.evrovio.sdk.cloudcomm.ACCOUNT
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi
import eventhandler.EventHandlersController
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UserAccountDataFlowManager(
    private val appCoroutineScope: AppCoroutineScope,
    private val jsonFilesManager: UserAccountOfflineJsonFilesManager,
    private val eventHandlersController: EventHandlersController,
    private val moshi: Moshi
) {

    // regular means is in foreground (app defined)
    private var foregroundActive = false

    /**
     * True once the stored strings have been replayed in the current foreground period; it is
     * cleared on switchToBackground so the next onAppReady replays again.
     */
    private var storedEventsResumed = false

    private var eventSink: EventChannel.EventSink? = null

    fun acceptsEvent(event: Events): Boolean {
        return event is OPEventSubscriptionChanged || event is ACCOUNT.EVT_WRONG_CREDENTIALS
    }

    /**
     * Constant true, so the check in onAppReady reduces to whether setEventSink supplied a
     * non-null sink.
     */
    fun isReady() = true

    fun onAppReady() {
        // Foreground mode and replay start together only here; without a sink both are skipped and
        // events keep being stored.
        if (isReady() && eventSink != null) {
            switchToForeground()
            handleResumeWithStoredEventsData()
        } else {
            DebugLogger.i(
                PLUGIN_TAG,
                "UserAccountDataFlowManager onAppReadyToReceiveEvents - not ready: ${isReady()} , $eventSink"
            )
        }
    }

    fun resetEventSink() {
        clearEventSink()
    }

    fun handleResumeWithStoredEventsData() {
        if (foregroundActive && !storedEventsResumed) {
            storedEventsResumed = true
            // Replay runs in a coroutine on the main dispatcher, so this returns before any stored
            // string is sent; null strings are skipped.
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

        // A serialization exception yields null, and null from either path is logged and returns
        // before the event is sent, stored or handled.
        val eventModelJson = try {
            moshi.adapter(EventContainerModel::class.java).toJson(eventModel)
        } catch (e: Exception) {
            DebugLogger.e(
                "$PLUGIN_TAG events delegate",
                "UserAccountDataFlowManager Error when trying to serialize received event: ${eventModel.event}",
                e
            )
            null
        } ?: run {
            DebugLogger.e(
                "$PLUGIN_TAG events delegate",
                "UserAccountDataFlowManager Error when trying to handle received event: ${eventModel.event}"
            )
            return
        }

        // The runtime class name of the wrapped event is the name given to storage and to the
        // handlers controller.
        val eventName = eventModel.event::class.java.name

        if (shouldNotSendEventToApp) {
            DebugLogger.i(
                PLUGIN_TAG,
                "$eventName - UserAccountDataFlowManager event data flow - Should Not Send Event To App"
            )
        } else {
            // send event to application
            if (foregroundActive && eventSink != null) {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "$eventName - UserAccountDataFlowManager event data flow - online"
                )
                eventSink?.success(eventModelJson)
            } else {
                // Taken in background and also when the foreground is active but no sink was set;
                // the store call is launched and not awaited.
                DebugLogger.i(
                    PLUGIN_TAG,
                    "$eventName - UserAccountDataFlowManager event data flow - offline"
                )
                // store event as the application is not available
                appCoroutineScope.launch(Dispatchers.Main) {
                    jsonFilesManager.storeEventJsonString(eventName, eventModelJson)
                }
            }
        }

        // handle event regardless if it was stored or not
        eventHandlersController.handleEvent(eventName, eventModelJson, foregroundActive, eventEmitter)

    }


    fun switchToForeground() {
        foregroundActive = true
        // Replay is not started here; onAppReady follows this call with
        // handleResumeWithStoredEventsData.
        jsonFilesManager.enable()
        DebugLogger.i(
            PLUGIN_TAG,
            "UserAccountDataFlowManager switchToEventsForegroundDataFlow"
        )
    }

    fun switchToBackground() {
        foregroundActive = false
        // Dropping the sink together with the foreground flag means events arriving while in
        // background are stored rather than sent.
        storedEventsResumed = false
        resetEventSink()
        jsonFilesManager.disable()
        DebugLogger.i(
            PLUGIN_TAG,
            "UserAccountDataFlowManager switchToBackgroundDataFlow"
        )
    }
}
