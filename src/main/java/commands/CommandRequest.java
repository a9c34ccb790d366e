/*
 * Parses a raw JSON command string into routing and command fields, and marks the request invalid
 * at the first missing or empty required value. The constructor fills the public fields in a fixed
 * order: event_params, then connect_target, then connect_source. An invalid request may therefore
 * still carry the fields read before the failure, so callers must check isInvalid before using
 * them.
 */
package commands;

import messages.BaseMessage;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandRequest extends BaseMessage {
    public String commandName = null;
    public String commandId = null;
    public JSONObject commandParams = null;
    public String targetAppId = null;
    public String targetDeviceId = null;
    public String sourceAppId = null;
    public String sourceDeviceId = null;


    /**
     * Set true by the constructor on empty input, malformed JSON or any missing required field,
     * and never reset afterwards.
     */
    public boolean invalid = false;

    public CommandRequest(String command){
        if (TextUtils.isEmpty(command)){
            invalid = true;
            return;
        }

        // Stored before parsing, so the raw text is kept even when the JSON turns out malformed;
        // empty input returns before this and stores nothing.
        setRawMessage(command);

        try {
            JSONObject mainJson = new JSONObject(command);

            JSONObject params = mainJson.optJSONObject("event_params");
            if (params == null){
                invalid = true;
                return;
            }

            // optString yields an empty string for an absent key, so the isEmpty checks below
            // catch both missing and blank values.
            commandName = params.optString("command");
            if (commandName.isEmpty()){
                invalid = true;
                return;
            }

            commandId = params.optString("command_id");
            if (commandId.isEmpty()){
                invalid = true;
                return;
            }

            commandParams = params.optJSONObject("command_params");
            if (commandParams == null){
                invalid = true;
                return;
            }

            JSONObject target = mainJson.optJSONObject("connect_target");

            if (target == null){
                invalid = true;
                return;
            }

            targetDeviceId = target.optString("device_id");
            if (targetDeviceId.isEmpty()) {
                invalid = true;
                return;
            }

            targetAppId = target.optString("app_id");
            if (targetAppId.isEmpty()) {
                invalid = true;
                return;
            }

            JSONObject source = mainJson.optJSONObject("connect_source");

            if (source == null){
                invalid = true;
                return;
            }

            sourceDeviceId = source.optString("device_id");
            if (sourceDeviceId.isEmpty()) {
                invalid = true;
                return;
            }

            // This is the last required field: a message complete except for connect_source.app_id
            // ends invalid with every other field already filled.
            sourceAppId = source.optString("app_id");
            if (sourceAppId.isEmpty()) {
                invalid = true;
            }
        } catch (JSONException e) {
            invalid = true;
        }
    }

    public String getTargetAppId(){
        return targetAppId;
    }

    public String getCommandName(){
        return commandName;
    }

    public String getCommandId(){
        return commandId;
    }

    public JSONObject getCommandParams(){
        return commandParams;
    }

    public boolean isInvalid() {
        return invalid;
    }

    @Override
    public String toString() {
        return messages.DebugFormatter.toDebugString(this);
    }
}
