/*
 * Fans each incoming event out to every handler in list order: each supported handler gets its own
 * suspend block passed to the scope's d call, carrying the same id, JSON, foreground flag and
 * emitter, while unsupported ones are only logged. Handlers decide for themselves whether the
 * event id concerns them.
 */
package eventhandler

import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * This class is responsible for handling SDK events. It acts as a controller that
 * receives an list with custom event handlers and determines which event handler
 * should receive the event for further processing.
 *
 * @param eventHandlers the list of the event handlers that must handle SDK
 *                      events (e.g. a common push notification, a management push
 *                      notification)
 * @param appCoroutineScope the coroutine scope in which the event should be processed
 */
class EventHandlersController(
    private val eventHandlers: List<EventHandler>,
    private val appCoroutineScope: AppCoroutineScope
) {

    /**
     * Handles an event using a list of specified event handlers on a given coroutine scope.
     *
     * @param eventId The ID of the event to be handled.
     * @param eventModelJson  The JSON representation of the event to be handled.
     */
    fun handleEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        DebugLogger.d(PLUGIN_TAG, "EventHandlersController handleEvent $eventId, inForeground $inForeground")
        eventHandlers.forEach { eventHandler ->
            if (eventHandler.isSupportedEventHandler) {
                // processEvent is a suspend function, so it is only called from inside the block
                // given to the scope's launch together with Dispatchers.Main.
                appCoroutineScope.launch(Dispatchers.Main) {
                    eventHandler.processEvent(eventId, eventModelJson, inForeground, eventEmitter)
                }
            } else {
                // A handler whose flag is false receives nothing for this event; only this debug
                // line records it.
                DebugLogger.d(PLUGIN_TAG, "EventHandlersController - unsupported event handler: $eventHandler")
            }
        }
    }
}
