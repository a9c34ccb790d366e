/*
 * One event kept by the EventStore: its row id and its JSON (the dispatcher may replace the JSON
 * with a sanitized copy before comparing).
 */
package mivorio;

import org.json.JSONObject;

public class StoredEvent {
    public final long id;
    public JSONObject payload;

    public StoredEvent(long id, JSONObject payload) {
        this.id = id;
        this.payload = payload;
    }
}
