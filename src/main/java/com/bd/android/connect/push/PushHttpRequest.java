/*
 * Registers and unregisters push topics with the "connect/push" cloud service and keeps
 * per-registration state in a shared PushRegistrationStore. Work submitted through registerAsync
 * or unregisterAsync runs on one background thread. unregisterAll and unregister called directly
 * run on the caller's thread. When the device is offline or the service does not confirm a
 * request, a PushAlarmsWorker job is scheduled to retry it. Every path builds the same key from
 * sender id, app id, topic and destination, and uses it to find stored state, worker tags and
 * listener callbacks.
 */
package com.bd.android.connect.push;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.bd.android.shared.velroro.BdCloudComm;
import com.bd.android.shared.velroro.BdCloudCommResponse;

import connect.login.ApiHeaders;
import connect.login.ConnectLoginCloudComm.CloudAnswer;
import connect.login.ConnectSessionState;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import push.OnUnregisterListener;
import push.PushListener;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

public class PushHttpRequest {

    /**
     * The executor is single-threaded, so queued register and unregister tasks run one at a time,
     * in the order they were submitted.
     */
    public Executor executor;
    /**
     * Holds each registration's state ("sent", "register_delay", "not_set"), the dispatch meta and
     * the Google id; both the tasks and the retry methods read it.
     */
    public PushRegistrationStore store;
    public Context context;
    /**
     * A single registration attempt. The listener always gets onPushNimbusRegister, with a push id
     * only when the service confirms the registration.
     */
    public class RegisterTask implements Runnable {
        public final String senderId;
        public final String googleId;
        public final String appId;
        public final JSONObject connectDestination;
        public final String topic;
        public final PushListener listener;

        public RegisterTask(PushListener listener, @NonNull String senderId, @NonNull String googleId, @NonNull String appId, @NonNull String topic, JSONObject connectDestination) {
            this.listener = listener;
            this.senderId = senderId;
            this.googleId = googleId;
            this.appId = appId;
            this.topic = topic;
            this.connectDestination = connectDestination;
        }

        public void run() {
            String projectNumber = senderId;
            String pushId = null;

            // buildTag receives appId in its topic slot, so the key reads sender, app id, topic,
            // device, which matches the key that unregister builds directly.
            String tag = buildTag(projectNumber, appId, topic, connectDestination);


            BdCloudComm cloudCon = new BdCloudComm();
            BdCloudCommResponse cloudResp;
            try {
                JSONObject input;
                JSONObject sourceInfo;
                JSONObject ci = ApiHeaders.getConnectSource(appId);
                // Nothing is sent when there is no connect source or the tag is already "sent". In
                // that case pushId stays null and the listener still gets null.
                if (ci != null && !store.getState(tag).equals("sent")) {
                    input = new JSONObject();
                    input.put("topic", topic);
                    input.put("app_version", getAppVersion());
                    String dispatchMeta = store.getDispatchMeta();
                    // A stored dispatch meta switches the request to the webhook platform, and
                    // google_id and project_number are then left out.
                    if (!TextUtils.isEmpty(dispatchMeta)) {
                        input.put("platform", "webhook");
                        input.put("dispatch_meta", dispatchMeta);
                    } else {
                        input.put("platform", "google");
                        input.put("google_id", googleId);
                        input.put("project_number", projectNumber);
                    }
                    if (connectDestination != null) {
                        input.put("connect_destination", connectDestination);
                    }

                    // Offline or logged-out attempts are retried in 300000 ms, which is 5 minutes,
                    // and no state is saved for the tag.
                    if (!BDUtils.isInternetOn(context) || !ConnectSessionState.isLoggedIn()) {
                        scheduleRegistration(context, 5 * 60 * 1000l, projectNumber, googleId, topic, appId, connectDestination);
                    } else {
                        cloudResp = cloudCon.request("connect/push",
                                "register", input, ci);
                        // Any of these counts as failure: no response, a non-200 code, no result
                        // object, a status other than "registration completed", or no push_id.
                        if (cloudResp == null || cloudResp.getHttpResponseCode() != 200 ||
                                (sourceInfo = cloudResp.getResultResponse()) == null ||
                                !"registration completed".equals(sourceInfo.optString("status")) ||
                                !sourceInfo.has("push_id")) {
                            // Failure is stored as "register_delay" before the retry is scheduled,
                            // so the tag stays in the store for later resend or retry.
                            store.saveRegistration(tag, projectNumber, appId, topic, "register_delay", connectDestination != null ? connectDestination.toString() : null);
                            scheduleRegistration(context, 5 * 60 * 1000l, senderId, googleId, topic, appId, connectDestination);
                        } else {
                            pushId = sourceInfo.getString("push_id");
                            // Saving "sent" makes later RegisterTasks for the same tag skip the
                            // network call.
                            store.saveRegistration(tag, projectNumber, appId, topic, "sent", connectDestination != null ? connectDestination.toString() : null);
                        }
                    }
                }
            } catch (JSONException e1) {
                // The listener is notified without a push id.
            }

            // A JSONException ends up here with pushId still null.
            if (listener != null) listener.onPushNimbusRegister(pushId);
        }
    }

    /**
     * Runs unregister on the executor thread and discards the returned CloudAnswer; the listener
     * is the only result the caller gets.
     */
    public class UnregisterTask implements Runnable {
        public final String senderId;
        public final String topic;
        public final String appId;
        public final JSONObject connectDestination;
        public final OnUnregisterListener listener;

        public UnregisterTask(OnUnregisterListener listener, @NonNull String senderId, @NonNull String topic, @NonNull String appId, JSONObject connectDestination) {
            this.senderId = senderId;
            this.topic = topic;
            this.appId = appId;
            this.connectDestination = connectDestination;
            this.listener = listener;
        }

        public void run() {
            unregister(this.listener, senderId, topic, appId, connectDestination);
        }
    }

    /**
     * Each instance owns its own executor thread, so two instances do not serialize work with each
     * other.
     */
    public PushHttpRequest(Context ctx) {
        context = ctx;
        store = PushRegistrationStore.getInstance(ctx);
        executor = Executors.newSingleThreadExecutor();
    }

    public final String getAppVersion() {
        String appVersionName = BDUtils.getRunningAppVersionName(context);
        if (Objects.equals(appVersionName, BDUtils.UNKNOWN)) {
            return "0.0.0.0";
        }

        if (appVersionName.length() < 5) {
            return "0.0.0.1";
        }

        if (appVersionName.length() > 50) {
            return appVersionName.substring(0, 50);
        }

        return appVersionName;
    }

    /**
     * Registration workers also carry googleId, while unregistration workers get null for it.
     */
    public final void scheduleRegistration(@NonNull Context context, long interval, @NonNull String senderId, @NonNull String googleId, @NonNull String topic, @NonNull String appId, JSONObject destination) {
        scheduleWorker(context, interval, senderId, topic, appId, googleId, destination,true);
    }

    public final void scheduleUnregistration(@NonNull Context context, long interval, @NonNull String senderId, @NonNull String topic, @NonNull String appId, JSONObject destination) {
        scheduleWorker(context, interval, senderId, topic, appId, null, destination, false);
    }

    /**
     * Only in webhook mode (dispatch meta set), every stored registration with both app id and
     * topic is sent again.
     */
    public void resendPendingRegistrations() {
        String dispatchMeta = store.getDispatchMeta();
        if(TextUtils.isEmpty(dispatchMeta)) return;

        for(String tag : store.getTags()) {
            PushRegistrationStore.Registration data = store.new Registration(store.getEntry(tag));
            String appId = data.getAppId();
            String topic = data.getTopic();
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(topic)) continue;

            String projectNumber = (data.getSenderId() != null)?data.getSenderId():"";
            JSONObject destination = null;
            String destinationString = data.getDestination();
            if(!TextUtils.isEmpty(destinationString)) {
                try {
                    destination = new JSONObject(destinationString);
                } catch (JSONException e) {
                    // Ignore destination;
                }
            }

            // Resetting the state to "not_set" keeps RegisterTask from skipping a tag that is
            // already "sent". The empty googleId is not sent while dispatch meta stays set.
            store.setState(tag, "not_set");
            registerAsync(null, projectNumber, "", appId, topic, destination);
        }
    }

    public void registerAsync(PushListener listener, @NonNull String senderId, @NonNull String googleId, @NonNull String appId, @NonNull String topic, JSONObject destination) {
        executor.execute(new PushHttpRequest.RegisterTask(listener, senderId, googleId, appId, topic, destination));
    }

    /**
     * Schedules a retry worker after 5000 ms, which is 5 seconds, for every active stored
     * registration. The Google id comes from the store and is shared by all registrations.
     */
    public void retryScheduledRegistrations() {
        for (String tag: this.store.getTags()) {
            if (!this.store.isActive(tag)) {
                continue;
            }

            JSONObject destination = null;
            PushRegistrationStore.Registration data = store.new Registration(this.store.getEntry(tag));
            String senderId = data.getSenderId();
            if (senderId == null) {
                // break rather than continue, so a missing field stops retries for all tags not
                // yet visited.
                break;
            }

            String googleId = this.store.getGoogleId();
            if (googleId == null) {
                break;
            }

            String appId = data.getAppId();
            if (appId == null) {
                break;
            }

            String topic = data.getTopic();
            if (topic == null) {
                break;
            }

            if (data.getDestination() != null) {
                try {
                    destination = new JSONObject(data.getDestination());
                } catch (JSONException e) {
                    // Ignore destination;
                }
            }
            this.scheduleRegistration(context, 5000, senderId, googleId, topic, appId, destination);
        }
    }

    /**
     * Worker tag and input data are derived from the same values. Registering and unregistering
     * the same registration give tags that differ only in the action prefix, so one pending job of
     * each kind can exist at once.
     */
    public final void scheduleWorker(@NonNull Context context, Long waitTime, String senderId, String topic, String appId, String googleId, JSONObject destination, boolean register) {
        String destinationString = null;
        if (destination != null) {
            // A missing destination is stored as a null string, which keeps the worker's input
            // free of a connect_destination value.
            destinationString = destination.toString();
        }
        String action;
        if (register) {
            action = "com.lantavia.fcm.intent.SEND";
        } else {
            action = "com.lantavia.push.intent.UNREGISTER";
        }
        String uniqueTag = action + buildTag(senderId, appId, topic, destination);

        Data inputData = new Data.Builder()
                .putString("INTENT_EXTRAS_SENDER", senderId)
                .putString("push_topic", topic)
                .putString("app_id", appId)
                .putString("google_id", googleId)
                .putBoolean("register", register)
                .putString("connect_destination", destinationString)
                .putString("com.lantavia.fcm.intent.ACTION", action)
                .build();


        // The request is built from inputData, waitTime in milliseconds and uniqueTag;
        // isWorkScheduled below checks that same tag.
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(PushAlarmsWorker.class)
                        .setInputData(inputData)
                        .setInitialDelay(waitTime, TimeUnit.MILLISECONDS)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .addTag(uniqueTag)
                        .build();

        // A worker with the same tag is already pending.
        if (!PushAlarmsWorker.Companion.isTaskScheduled(uniqueTag, context)) {
            // Only one pending worker per unique tag is allowed; repeated scheduling calls are
            // logged and dropped.
            BDUtils.logDebugInfo("PushHttpRequest", "Scheduling worker with tag: ->" + uniqueTag + "<-!");
            WorkManagerUtilsKt.getSafeWMInstance(context)
                    .enqueue(request);
        } else {
            BDUtils.logDebugInfo("PushHttpRequest", "Not scheduling worker with tag: ->" + uniqueTag + "<-!");
        }
    }
    /**
     * Unregisters every active registration one after another on the calling thread. The result is
     * 200 unless some call failed, and then it is the answer of the last failing call.
     */
    public CloudAnswer unregisterAll() {
        CloudAnswer cloudAnswer = new CloudAnswer(200, null);
        for (String tag: this.store.getTags()) {
            if (tag != null && this.store.isActive(tag)) {
                JSONObject destination = null;
                PushRegistrationStore.Registration data = store.new Registration(this.store.getEntry(tag));
                String destinationString = data.getDestination();
                if (destinationString != null) {
                    try {
                        destination = new JSONObject(destinationString);
                    } catch (JSONException e) {
                        // Ignore destination;
                    }
                }
                // A successful unregister removes the tag from the store while this loop is still
                // going through getTags.
                CloudAnswer answer = this.unregister(null, data.getSenderId(), data.getTopic(), data.getAppId(), destination);
                if (answer.getCode() != 200) {
                    cloudAnswer = answer;
                }
            }
        }
        return cloudAnswer;
    }
    public void unregisterAsync(OnUnregisterListener listener, @NonNull String senderId, @NonNull String topic, @NonNull String appId, JSONObject destination) {
        executor.execute(new PushHttpRequest.UnregisterTask(listener, senderId, topic, appId, destination));
    }

    public CloudAnswer unregister(OnUnregisterListener listener, @NonNull String senderId, @NonNull String topic, @NonNull String appId, JSONObject destination) {
        String projectNumber = senderId;
        // Same key layout as buildTag gives for sender, app id, topic, destination, so the tag
        // matches the one RegisterTask saved.
        String tag = projectNumber + appId + topic + deviceAndAppId(destination);
        String uniqueTag = "com.lantavia.push.intent.UNREGISTER" + tag;
        // A pending unregister worker means a retry is already on its way, so no request is sent
        // and the code -156 is returned.
        if (PushAlarmsWorker.Companion.isTaskScheduled(uniqueTag, context)) {
            if (listener != null) {
                listener.onUnregister(tag);
            }
            // The listener is told about the tag on every return path except a JSONException,
            // including failures.
            return new CloudAnswer(-156, "Retry unregister alarm is up");
        }

        BdCloudComm cloudCon = new BdCloudComm();
        try {
            JSONObject ci = ApiHeaders.getConnectSource(appId);
            if (ci == null) {
                if (listener != null) {
                    listener.onUnregister(tag);
                }

                return new CloudAnswer(-156,"Connect source is null");
            }
            JSONObject input = new JSONObject();
            input.put("topic", topic);
            if (!TextUtils.isEmpty(store.getDispatchMeta())) {
                input.put("platform", "webhook");
            } else input.put("platform", "google");

            if (destination != null) {
                input.put("connect_destination", destination);
            }

            // Unlike registration, unregistration does not check that a session is logged in, only
            // that the device is online.
            if (!BDUtils.isInternetOn(context)) {
                scheduleUnregistration(context, 5 * 60 * 1000l, senderId, topic, appId, destination);
                if (listener != null) {
                    listener.onUnregister(tag);
                }
                return new CloudAnswer(-156,"No internet connection");
            }

            BdCloudCommResponse cloudResp = cloudCon.request("connect/push",
                    "unregister", input, ci);
            JSONObject resultResponse;
            // Success needs a 200 response whose result status is "unregister completed". Anything
            // else schedules a retry in 5 minutes.
            if (cloudResp == null || cloudResp.getHttpResponseCode() != 200 ||
                    (resultResponse = cloudResp.getResultResponse()) == null ||
                    !"unregister completed".equals(resultResponse.optString("status"))) {
                // schedule unregister if it failed
                scheduleUnregistration(context, 5 * 60 * 1000l, senderId, topic, appId, destination);
                if (listener != null) {
                    listener.onUnregister(tag);
                }
                // A null response has no HTTP code, so -156 stands in for it; otherwise the
                // server's code and JSON-RPC error message are returned.
                if (cloudResp == null) {
                    return new CloudAnswer(-156, "Error during unregistering push");
                }
                return new CloudAnswer(cloudResp.getHttpResponseCode(), cloudResp.getErrorMessageFromJsonRPC());
            }

            // The stored entry is removed only after the service confirms, so failed
            // unregistrations stay active for unregisterAll and the retry methods.
            this.store.remove(tag);
            if (listener != null) {
                listener.onUnregister(tag);
            }
        } catch (JSONException e) {
            // The listener is not called here, and no retry is scheduled.
            return new CloudAnswer(-156, "Error during unregistering push");
        }

        return new CloudAnswer(200, null);
    }

    // Key of a registration in the store and in worker tags.
    public static String buildTag(@NonNull String senderId, @NonNull String topic, @NonNull String appId, JSONObject destination) {
        // Example: senderId "S", appId "A" passed as topic, topic "T" passed as appId, and a
        // destination with device_id "D" and app_id "X" give "SATDX".
        String deviceId = deviceAndAppId(destination);
        return senderId + topic + appId + deviceId;
    }

    /**
     * Missing keys count as empty strings through optString. With no destination the suffix is
     * empty, so the tag is just sender, app id and topic.
     */
    public static String deviceAndAppId(JSONObject destination) {
        if (destination != null) {
            return destination.optString("device_id") + destination.optString("app_id");
        } else {
            return "";
        }
    }
}
