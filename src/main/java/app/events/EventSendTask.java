/*
 * A Runnable that sends one named event with its payload through EventsManager.dispatchEvent;
 * sendCachedEvent builds it and hands it to PushManager.schedule.
 */
package app.events;

import org.json.JSONObject;

public final class EventSendTask implements Runnable {
    public final EventsManager manager;
    public final String eventName;
    public final JSONObject payload;

    public EventSendTask(EventsManager manager, String eventName, JSONObject payload,
            EventsManager.ResultCallback callback) {
        this.manager = manager;
        this.eventName = eventName;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Dispatch runs with a null result callback, so no result is reported from here.
        EventsManager.dispatchEvent(manager, eventName, payload, null);
    }
}
