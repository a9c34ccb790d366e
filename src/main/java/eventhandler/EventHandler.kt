package eventhandler

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events

/**
 * Interface for handling different types of events. Each event handler should
 * implement this interface in order to be taken into account by the
 * [EventHandlersController].
 */
interface EventHandler {

    /**
     * Whether this handler should receive events from the [EventHandlersController].
     */
    val isSupportedEventHandler: Boolean

    /**
     * Process an event using a specified event ID, event model JSON, and a flag indicating whether the event was received in the foreground.
     *
     * @param eventId The ID of the event being processed.
     * @param eventModelJson The JSON representation of the event that is to be handled.
     * @param inForeground A Boolean flag indicating whether the event was received while the app is in the foreground.
     */
    suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    )

    /**
     * Determines whether SDK should send the event to the app.
     *
     * This function should be implemented in classes that handle SDK events in the application.
     * It takes an event as a parameter and returns true if the event can be successfully sent,
     * or false otherwise.
     *
     * @param event the SDK event to be handled
     * @return true if the event can be successfully sent to the app, or false otherwise
     */
    @Throws(IllegalAccessException::class)
    fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean? = null): Boolean
}
