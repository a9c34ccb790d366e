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
    private final EventsManager.ResultCallback callback;

    public EventSendTask(EventsManager manager, String eventName, JSONObject payload,
            EventsManager.ResultCallback callback) {
        this.manager = manager;
        this.eventName = eventName;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Dispatch runs with the caller's result callback, so the result is reported to it.
        EventsManager.dispatchEvent(manager, eventName, payload, callback);
    }
}
