/*
 * Parses incoming push command payloads, reports command completion and task status to the cloud,
 * and ties command execution to push registration. parseBundle and parseJson wrap the app_fields
 * string in a CommandRequest and discard invalid ones. executeCommand and scheduleCommand hand
 * PushManager.schedule a task that, when run, calls registerAndRun, which registers the current
 * push token and then runs the supplied Runnable. The report methods build JSON payloads, attach
 * headers from ApiHeaders for the given app id and send them through the shared BdCloudComm, while
 * CommandsSettings remembers the last reported status per task.
 */
package commands;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.velroro.BdCloudComm;
import com.bd.android.shared.velroro.BdCloudCommResponse;

import connect.login.ApiHeaders;

import push.PushListener;
import push.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandsManager {
    public static final String TAG = "c";
    public PushManager settings;
    public CommandsSettings commandStore;

    public BdCloudComm cloudComm;

    /**
     * Initialises PushManager with the context before reading its shared instance;
     * CommandsSettings is built from the same context.
     */
    public CommandsManager(Context ctx) {
        PushManager.init(ctx);
        settings = PushManager.getInstance();
        commandStore = CommandsSettings.fromContext(ctx);
        cloudComm = new BdCloudComm();
    }

    public static CommandsSettings getCommandStore(CommandsManager manager) {
        return manager.commandStore;
    }

    public static PushManager getSettings(CommandsManager manager) {
        return manager.settings;
    }

    /**
     * Returns null for a null bundle or when the app_fields string fails CommandRequest
     * validation, so callers get only fully populated requests.
     */
    public static CommandRequest parseBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }

        CommandRequest command = new CommandRequest(extras.getString("app_fields"));
        BDUtils.logDebugDebug(TAG, "CommandsManager parseBundle command: " + command);

        if (command.isInvalid()) {
            return null;
        }

        return command;

    }

    public static CommandRequest parseJson(JSONObject data) {
        if (data == null) {
            return null;
        }

        // The null fallback makes a missing app_fields key reach CommandRequest as null, which it
        // marks invalid, so this returns null.
        CommandRequest command = new CommandRequest(data.optString("app_fields", null));
        BDUtils.logDebugDebug(TAG, "CommandsManager parseBundle command: " + command);

        if (command.isInvalid()) {
            return null;
        }

        return command;

    }

    public BdCloudCommResponse completeCommand(@NonNull CommandRequest command, JSONObject commandStatus) {
        if (command == null) return null;
        return sendCommandComplete(command.getTargetAppId(), command.getCommandId(), commandStatus);
    }

    /**
     * Returns null when the payload cannot be built or ApiHeaders.create gives no headers;
     * otherwise posts command_id and command_status to connect/commands complete and returns the
     * response it gets back.
     */
    public BdCloudCommResponse sendCommandComplete(@NonNull String appId, @NonNull String commandId, JSONObject commandStatus) {
        if (appId == null && commandId == null) {
            return null;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("command_id", commandId);
            data.put("command_status", commandStatus);

            JSONObject headers = ApiHeaders.create(appId);
            if (headers == null) return null;

            return cloudComm.request("connect/commands", "complete", data, headers);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null stored push token becomes an empty string, which sends registerForPush down its
     * tokenless branch; the Runnable runs as soon as registerForPush returns and is not tied to
     * its listener callbacks.
     */
    public final void registerAndRun(String appId, CommandCallback callback, Runnable runnable) {
        String currentToken = settings.getPushToken();
        if (currentToken == null) currentToken = "";

        registerForPush(currentToken, appId, callback);

        if (runnable != null) {
            runnable.run();
        }
    }

    public int executeCommand(@NonNull String appId, CommandCallback callback) {
       // register command token and callback
        //once the push token is registered the command will be executed

        return scheduleCommand(appId, callback, null);
    }
    /**
     * Defers the work to PushManager.schedule under a key built from the app id; this method
     * always returns 200, whether or not the scheduled task has run.
     */
    public int scheduleCommand(@NonNull String appId, CommandCallback callback, Runnable scheduledCommand) {
        String apiCmd = "commands|" + appId + "|" + null;

        // register command token and callback
        //once the push token is registered the command will be executed
        settings.schedule(apiCmd, () -> registerAndRun(appId, callback, scheduledCommand));

        return 200;
    }

    /**
     * With a non-empty token, refreshToken is asked to renew it, and its Google registration
     * result is passed to register with this same listener, so the later Nimbus registration
     * reaches callback.onPushToken; a missing Google token or sender id reports null instead. With
     * no token, registration with an empty token and sender id is tried only when
     * canRegisterWithoutToken allows it, and otherwise the callback receives null. Always returns
     * 200.
     */
    public int registerForPush(@NonNull String pushToken, @NonNull String appId, CommandCallback callback){
        if (pushToken != null && !pushToken.isEmpty()) {
            this.settings.refreshToken(pushToken,
                    new PushListener() {
                        @Override
                        public void onPushGoogleRegister(String pToken, String senderID) {
                            if (pToken != null && senderID != null) {
                                getSettings(CommandsManager.this).register(pToken, senderID, appId, "event", null, this);
                            } else if (callback != null) {
                                callback.onPushToken(null);
                            }

                        }

                        @Override
                        public void onPushNimbusRegister(String pToken) {
                            if (callback != null) {
                                callback.onPushToken(pToken);
                            }
                        }
                    },
                    null);

            return 200;
        }

        if (this.settings.canRegisterWithoutToken()){
            this.settings.register("", "", appId, "event", null,
                    new PushListener() {
                        @Override
                        public void onPushGoogleRegister(String token, String senderId) {}

                        @Override
                        public void onPushNimbusRegister(String pToken) {
                            if (callback != null) {
                                callback.onPushToken(pToken);
                            }
                        }
                    });

        } else if (callback != null) {
            callback.onPushToken(null);
        }

        return 200;
    }

    /**
     * Returns -1 for empty arguments, -3 without headers, -4 if the payload cannot be built, and
     * 200 once the report is either skipped or sent asynchronously.
     */
    public int reportTaskStatus(@NonNull String taskName, @NonNull String status, @NonNull String appId, CommandCallback callback) {
        if (taskName == null || taskName.isEmpty() ||
                appId == null || appId.isEmpty() ||
                status == null || status.isEmpty()) {
            return -1;
        }


        try {
            JSONObject data = new JSONObject();
            data.put("task_name", taskName);
            data.put("status", status);

            JSONObject headers = ApiHeaders.create(appId);
            if (headers == null) return -3;

            // If the stored status for this task already equals the new one, no request is made
            // and the callback gets a synthetic 200 response with an empty JSON body.
            if (status.equals(this.commandStore.getTaskStatus(taskName))) {
                BdCloudCommResponse response = new BdCloudCommResponse(200, "{}");
                if (callback != null ) {
                    callback.onCommandResponse(response);
                }
                return 200;
            }

            cloudComm.requestAsync("connect/tasks_mgmt", "report_status", data, headers, new BdCloudComm.ResponseCallback() {
                @Override
                public void onResponseCallback(BdCloudCommResponse result) {
                    // The status is stored only after an HTTP 200 with a result body, so a failed
                    // report is sent again on the next call with the same status.
                    if (result.getHttpResponseCode() == 200 && result.getResultResponse() != null) {
                        getCommandStore(CommandsManager.this).setTaskStatus(taskName, status);
                    }

                    if (callback != null ) {
                        callback.onCommandResponse(result);
                    }
                }
            });

            return 200;
        } catch (JSONException e) {

        }

        return -4;
    }

    /**
     * Same flow as reportTaskStatus without the stored-status shortcut, so every summary is sent;
     * a null taskSummary leaves the summary key out, since JSONObject.put with null removes the
     * key.
     */
    public int reportTaskSummary(@NonNull String taskName, JSONObject taskSummary, @NonNull String appId, CommandCallback callback) {
        if (taskName == null || taskName.isEmpty() ||
                appId == null || appId.isEmpty()) {
            return -1;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("task_name", taskName);
            data.put("summary", taskSummary);

            JSONObject headers = ApiHeaders.create(appId);
            if (headers == null) return -3;


            cloudComm.requestAsync("connect/tasks_mgmt", "report_summary", data, headers, new BdCloudComm.ResponseCallback() {
                @Override
                public void onResponseCallback(BdCloudCommResponse result) {
                    if (callback != null ) {
                        callback.onCommandResponse(result);
                    }
                }
            });

            return 200;
        } catch (JSONException e) {

        }

        return -4;
    }

     /**
      * Receives the push token from registration (null when none was obtained) and the responses
      * of task reports.
      */
     public interface CommandCallback {
        void onPushToken(String pushToken);
        void onCommandResponse(BdCloudCommResponse response);
    }


}
