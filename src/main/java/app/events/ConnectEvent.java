/*
 * Parses the JSON string from an app_fields extra into a connection event naming source and target
 * app and device IDs. The constructor never throws for bad input: it sets invalid and stops at the
 * first missing part, and EventsManager.parseBundle and parseJson then return null instead of the
 * event.
 */
package app.events;

import messages.BaseMessage;
import messages.DebugFormatter;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectEvent extends BaseMessage {
    public String event = null;
    public JSONObject eventParams = null;
    public String targetAppId = null;
    public String targetDeviceId = null;
    public String sourceAppId = null;
    public String sourceDeviceId = null;
    public boolean invalid = false;

    /**
     * Checks run in this order: event, event_params, connect_target device_id and app_id, then
     * connect_source device_id and app_id. Fields filled before a failing check keep their values,
     * so an invalid event can still carry a non-null event and eventParams.
     */
    public ConnectEvent(String appFields) {
        if (TextUtils.isEmpty(appFields)) {
            this.invalid = true;
            return;
        }
        setRawMessage(appFields);
        try {
            JSONObject json = new JSONObject(appFields);
            // optString yields an empty string for a missing key, so eventName is never null here
            // and neither isEmpty nor equals can throw.
            String eventName = json.optString("event");
            this.event = eventName;
            // A missing or empty event name, or one named "command", is rejected before any other
            // field is read.
            if (eventName.isEmpty() || eventName.equals("command")) {
                this.invalid = true;
                return;
            }
            JSONObject params = json.optJSONObject("event_params");
            this.eventParams = params;
            if (params == null) {
                this.invalid = true;
                return;
            }
            JSONObject target = json.optJSONObject("connect_target");
            if (target == null) {
                this.invalid = true;
                return;
            }
            String targetDevice = target.optString("device_id");
            this.targetDeviceId = targetDevice;
            if (targetDevice.isEmpty()) {
                this.invalid = true;
                return;
            }
            String targetApp = target.optString("app_id");
            this.targetAppId = targetApp;
            if (targetApp.isEmpty()) {
                this.invalid = true;
                return;
            }
            JSONObject source = json.optJSONObject("connect_source");
            if (source == null) {
                this.invalid = true;
                return;
            }
            String sourceDevice = source.optString("device_id");
            this.sourceDeviceId = sourceDevice;
            if (sourceDevice.isEmpty()) {
                this.invalid = true;
                return;
            }
            String sourceApp = source.optString("app_id");
            this.sourceAppId = sourceApp;
            if (sourceApp.isEmpty()) {
                this.invalid = true;
            }
        } catch (JSONException e) {
            // Unparsable JSON also marks the event invalid instead of letting the exception
            // propagate.
            this.invalid = true;
        }
    }

    public String getEvent() {
        return this.event;
    }

    public JSONObject getEventParams() {
        return this.eventParams;
    }

    public boolean isInvalid() {
        return this.invalid;
    }

    @Override
    public String toString() {
        return DebugFormatter.toDebugString(this);
    }
}
