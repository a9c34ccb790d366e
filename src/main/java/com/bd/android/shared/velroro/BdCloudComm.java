/*
 * Sends JSON-RPC and file-upload requests to an ordered list of dispatch servers and returns or
 * calls back with a BdCloudCommResponse. The static initialize must run first, because it sets up
 * ConnectPrefs, the circuit breaker and the client id, and the constructor immediately reads the
 * persisted server list from ConnectPrefs. Most request methods call refreshServers before
 * sending. That call may fetch a new server list and benchmark interval from "bdnc/config" and
 * push them to the CloudRequestDispatcher, which performs the JSON posts. Async JSON calls go
 * through AsyncTask, while file uploads are handed to FileUploadClient with the full URL for each
 * server.
 */
package com.bd.android.shared.velroro;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import time.Clock;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import cloud.albeno.CircuitBreaker;
import com.bd.android.shared.crash.ICrashReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppSettings;
import app.connect.CloudRequestDispatcher;
import app.connect.ConnectPrefs;
import app.connect.RequestUtils;
import android.util.Pair;

/**
 * This is additional layer over BdCloudCommWrapper (which does the calls to the Dispatch server(s)).
 */

public class BdCloudComm {

    /**
     * Optional crash reporter, set only by the three-argument initialize; report and reporterLog
     * do nothing while it is null.
     */
    private static ICrashReporter sReporter;
    /**
     * Set by initialize or setNimbusClientId; isInitialized treats null as not initialised.
     */
    private static String NIMBUS_CLIENT_ID;

    public static final String HEADER_CLIENT_ID = "X-Nimbus-ClientId";
    public static final String HEADER_UUID = "X-Nimbus-UUID";
    private static final String HTTPS_PREFIX = "https://";

    /**
     * Used whenever a caller passes a null timeout or calls an overload without one, and also for
     * the config refresh post.
     */
    static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private final ConnectPrefs mPrefs;

    /**
     * Besides being forwarded to the dispatcher and to FileUploadClient, this flag gates
     * refreshServers, so turning retries off also freezes the server list.
     */
    private boolean mUseRetries;

    /**
     * Ordered server list: the product server comes first, then the others. It is handed to the
     * dispatcher through setServers after every change; refreshServers builds a new list and then
     * swaps it in, so the upload loops never iterate a half-filled list.
     */
    private volatile CopyOnWriteArrayList<String> mServerURLs = new CopyOnWriteArrayList<>();

    /**
     * Set once by setServerName and never reset here; while true, refreshServers never replaces
     * the custom server.
     */
    private boolean mUseCustomServer = false;

    private final CloudRequestDispatcher mBdCloudCommWrapper;

    /**
     * Runs refreshServers and postJson on the AsyncTask worker thread, then hands the response to
     * the callback in onPostExecute, which AsyncTask runs on the main thread.
     */
    public class AsyncRequest extends AsyncTask<Void, Void, BdCloudCommResponse> {

        public String path;
        public String body;
        public int timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
        public ResponseCallback callback;

        /**
         * A null timeout keeps the DEFAULT_TIMEOUT_SECONDS initial value.
         */
        public AsyncRequest(String path, String body, ResponseCallback callback, Integer timeoutSeconds) {
            this.path = path;
            this.body = body;
            this.callback = callback;
            if (timeoutSeconds != null) {
                this.timeoutSeconds = timeoutSeconds;
            }
        }

        @Override
        public BdCloudCommResponse doInBackground(Void... voids) {
            // The refresh happens here on the worker thread because it may itself post to the
            // config endpoint.
            refreshServers();
            return BdCloudComm.getCommWrapper(BdCloudComm.this).postJson(path, body, timeoutSeconds);
        }

        @Override
        public void onPostExecute(BdCloudCommResponse response) {
            // A null callback makes the request fire-and-forget; the response is dropped.
            if (callback != null) {
                callback.onResponseCallback(response);
            }
        }
    }

    public static CloudRequestDispatcher getCommWrapper(@NonNull BdCloudComm bdCloudComm) {
        return bdCloudComm.mBdCloudCommWrapper;
    }

    /**
     * Treats args as alternating key/value pairs. An odd count yields an empty object, so
     * build("a", 1, "b") returns {} rather than {"a":1}.
     */
    private static JSONObject build(@NonNull Object... args) {

        JSONObject returnValue = new JSONObject();
        if (args.length % 2 != 0) {
            return new JSONObject();
        }

        try {
            for (int i = 0; i < args.length; i += 2) {
                returnValue.put((String) args[i], args[i + 1]);
            }
        } catch (JSONException ex) {
            // ignored: the pairs put so far are returned
        }
        return returnValue;
    }

    public static String buildUserAgentHeader() {
        Context ctx = ConnectPrefs.getInstance().getContext();
        return RequestUtils.buildUserAgent(ctx);
    }

    public static String getNimbusClientId() {
        return NIMBUS_CLIENT_ID;
    }

    public static String getNimbusUUID() {
        return ConnectPrefs.getInstance().getClientUuid();
    }

    /**
     * Assembles a JSON-RPC 2.0 request with fixed id 1, copying every key of params and nesting
     * connectSource under "connect_source" inside params. For method "m", params {"a":1} and
     * connectSource null, the result is {"id":1,"jsonrpc":"2.0","method":"m","params":{"a":1}}.
     * "params" is left out entirely when both inputs are empty.
     */
    private JSONObject getRequestPayload(@NonNull String method, JSONObject params, JSONObject connectSource) {
        JSONObject jRequest = new JSONObject();
        JSONObject jParams = new JSONObject();
        try {
            jRequest.put("id", 1);
            jRequest.put("jsonrpc", "2.0");
            jRequest.put("method", method);
        } catch (JSONException e) {
            // ignored
        }
        try {
            if (params != null && params.length() > 0) {
                Iterator<String> jParamsIter = params.keys();
                while (jParamsIter.hasNext()) {
                    String key = jParamsIter.next();
                    jParams.put(key, params.get(key));
                }
            }
        } catch (JSONException e) {
            // ignored
        }
        try {
            if (connectSource != null && connectSource.length() > 0) {
                jParams.put("connect_source", connectSource);
            }
        } catch (JSONException e) {
            // ignored
        }
        if (jParams.length() > 0) {
            try {
                jRequest.put("params", jParams);
            } catch (JSONException e) {
                // ignored
            }
        }
        return jRequest;
    }

    /**
     * Builds one batch entry: connect_source comes first, followed by the caller's flat key/value
     * params, all wrapped by build. For id 2, method "x" and params ["k","v"], the result is
     * {"jsonrpc":"2.0","id":2,"method":"x","params":{"connect_source":cs,"k":"v"}}. An odd-length
     * params array makes build return an empty params object.
     */
    private JSONObject getRequestdata(
        JSONObject connectSource, String method, int id, Object... params) {
        JSONObject postData = null;

        List<Object> compound = new ArrayList<>();
        compound.add("connect_source");
        compound.add(connectSource);
        compound.addAll(Arrays.asList(params));

        postData = build("jsonrpc", "2.0", "id", id, "method", method,
            "params", build(compound.toArray()));

        return postData;
    }

    public static void initialize(Context ctx, String clientId, ICrashReporter reporter) {
        initialize(ctx, clientId);
        sReporter = reporter;
    }

    public static boolean isInitialized() {
        return ConnectPrefs.getInstance() != null && NIMBUS_CLIENT_ID != null;
    }

    public interface ResponseCallback {
        void onResponseCallback(final BdCloudCommResponse response);
    }

    /**
     * Falls back to the normalised product id as the single server when nothing was persisted, so
     * the list is never empty after this call.
     */
    private void readServers() {
        List<String> servers = mPrefs.getDispatchList();
        mServerURLs = (servers == null) ? new CopyOnWriteArrayList<>() :
            new CopyOnWriteArrayList<>(servers);
        if (mServerURLs.isEmpty()) {
            mServerURLs.add(validateServerName(ConnectPrefs.getInstance().getProductId()));
        }
    }

    public static void report(Throwable throwable) {
        if (sReporter != null) {
            sReporter.report(throwable);
        }
    }

    public static void reporterLog(String message) {
        if (sReporter != null) {
            sReporter.log(message);
        }
    }

    /**
     * mPrefs is used at once by readServers, so ConnectPrefs must already have been set up by
     * initialize.
     */
    public BdCloudComm() {
        mPrefs = ConnectPrefs.getInstance();
        readServers();

        mBdCloudCommWrapper = new CloudRequestDispatcher();
        mBdCloudCommWrapper.setServers(mServerURLs);
        // Retries, and with them server refreshing, start enabled; the call also pushes the flag
        // to the dispatcher.
        setUseRetries(true);
    }

    /**
     * Tries servers in list order and stops at the first success code, returning that response or
     * else the last failure. With an empty list it returns null.
     */
    private BdCloudCommResponse requestUploadFile(String requestMethod, File file, String fileSignature) {
        BDUtils.logDebugDebug("DISPATCH", "BdCloudComm requestUploadFile() call...");

        BdCloudCommResponse response = null;
        for (String serverAddress : mServerURLs) {
            BDUtils.logDebugDebug("DISPATCH", " Dispatch server, trying - " + serverAddress);
            String url = RequestUtils.joinUrl(serverAddress, requestMethod);
            response = FileUploadClient.getInstance().uploadWithRetry(url, file, fileSignature, mUseRetries);
            if (SharedUtils.isHttpCodeSuccess(response.getHttpResponseCode())) {
                break;
            }
        }
        return response;
    }

    /**
     * Converts every server into a full upload URL and leaves ordering, fallback and the callback
     * to FileUploadClient.uploadToServers.
     */
    private void requestUploadFileAsync(
        String requestMethod, File file, String fileSignature, ResponseCallback callback) {
        ArrayList<String> urlList = new ArrayList<>();
        for (String serverAddress : mServerURLs) {
            urlList.add(RequestUtils.joinUrl(serverAddress, requestMethod));
        }

        FileUploadClient.getInstance().uploadToServers(urlList, file, fileSignature,
            callback, mUseRetries);
    }

    public static void setNimbusClientId(String clientId) {
        NIMBUS_CLIENT_ID = clientId;
    }

    public static String validateServerName(String serverName) {
        if (serverName == null || serverName.isEmpty()) {
            return AppSettings.INSTANCE.getServerUrl();
        }
        if (!serverName.startsWith("http")) {
            serverName = HTTPS_PREFIX.concat(serverName);
        }
        if (serverName.endsWith("/")) {
            serverName = serverName.substring(0, serverName.length() - 1);
        }
        return serverName;
    }

    /**
     * Refreshes only when retries are on, no custom server is set and JWT is disabled, and then
     * only if the benchmark interval has elapsed or the environment name changed. If the request
     * fails or "benchmarkInterval" is missing (getInt throws), the last refresh time is not
     * updated, so the next request tries again.
     */
    public void refreshServers() {
        if (mUseRetries && !mUseCustomServer) {
            AppSettings as = AppSettings.INSTANCE;
            if (as.isJwtEnabled()) {
                return;
            }
            String environmentName = as.getEnvironmentType().name();
            boolean sameEnvironment = Objects.equals(environmentName, mPrefs.getLastEnvironmentName());
            long lastRefreshTime = mPrefs.getLastRefreshTime();
            // Elapsed time is compared in seconds, and Math.abs makes a clock set backwards count
            // as elapsed. With an interval of 3600 and a last refresh 1000 s ago in the same
            // environment, no refresh happens.
            if (Math.abs(Clock.currentTimeMillis() - lastRefreshTime) / 1000 >= mPrefs.getBenchmarkInterval()
                || !sameEnvironment) {
                BDUtils.logDebugDebug("DISPATCH", "Servers set in BdCloudCommWrapper...");
                BdCloudCommResponse response =
                    mBdCloudCommWrapper.postJson("bdnc/config", new JSONObject().toString(), DEFAULT_TIMEOUT_SECONDS);
                if (response != null && SharedUtils.isHttpCodeSuccess(response.getHttpResponseCode())) {
                    JSONObject jResponse = response.getJsonRpcResponse();
                    if (jResponse != null) {
                        try {
                            int interval = jResponse.getInt("benchmarkInterval");
                            BDUtils.logDebugDebug("DISPATCH", " benchmarkInterval = " + interval);
                            mPrefs.setBenchmarkInterval(interval);
                            JSONArray jDispatchServers = jResponse.getJSONArray("servers");

                            if (jDispatchServers != null) {
                                BDUtils.logDebugDebug("DISPATCH", "Loading backup server list... ");
                                // The new list is filled locally and swapped in whole, so concurrent
                                // senders keep using the previous list until it is complete.
                                CopyOnWriteArrayList<String> newServers = new CopyOnWriteArrayList<>();
                                String productServer = validateServerName(ConnectPrefs.getInstance().getProductId());
                                if (!newServers.contains(productServer)) {
                                    newServers.add(productServer);
                                }
                                // Duplicates are filtered only within the config list, so a config
                                // entry equal to the product server is still appended after it.
                                List<String> randomizedServerList = new LinkedList<>();
                                String server;
                                for (int i = 0; i < jDispatchServers.length(); i++) {
                                    server = validateServerName(jDispatchServers.getString(i));
                                    if (!randomizedServerList.contains(server)) {
                                        randomizedServerList.add(server);
                                        BDUtils.logDebugDebug("DISPATCH", " server = " + server);
                                    }
                                }
                                // Only the config servers are shuffled; the product server always
                                // stays first.
                                Collections.shuffle(randomizedServerList);
                                newServers.addAll(randomizedServerList);
                                mServerURLs = newServers;
                                // set servers so it can be tried for next call

                                mBdCloudCommWrapper.setServers(mServerURLs);

                                // write out as preferences
                                mPrefs.setDispatchList(mServerURLs);
                            }
                            // The time and environment are recorded only after a successful parse,
                            // which restarts the interval countdown.
                            mPrefs.setLastRefreshTime(Clock.currentTimeMillis());
                            mPrefs.setLastEnvironmentName(environmentName);
                        } catch (JSONException ex) {
                            BDUtils.logDebugError("DISPATCH", " jsonException = " + ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * postData is sent as-is; no JSON-RPC wrapping is added.
     */
    public void requestAsync(String requestMethod, @NonNull String postData, ResponseCallback callback) {
        new AsyncRequest(requestMethod, postData, callback, DEFAULT_TIMEOUT_SECONDS).execute(null, null);
    }

    public BdCloudCommResponse request(
        String requestMethod, @NonNull JSONObject postData, Integer timeoutInSeconds) {

        int timeout = timeoutInSeconds == null ? DEFAULT_TIMEOUT_SECONDS : timeoutInSeconds;
        refreshServers();
        return mBdCloudCommWrapper.postJson(requestMethod, postData.toString(), timeout);
    }

    public void requestAsync(
        String requestMethod, @NonNull String postData, ResponseCallback callback, Integer timeoutInSeconds) {
        int timeout = timeoutInSeconds == null ? DEFAULT_TIMEOUT_SECONDS : timeoutInSeconds;
        new AsyncRequest(requestMethod, postData, callback, timeout).execute(null, null);
    }

    /**
     * No refreshServers call here; the request goes straight to the dispatcher with only the given
     * headers.
     */
    public BdCloudCommResponse requestPostToPlainHttp(
        String requestMethod, Map<String, String> headerValueMap) {
        return mBdCloudCommWrapper.postWithHeaders(requestMethod, headerValueMap);
    }

    /**
     * Uploads to one explicit URL, bypassing both the server list and the refresh.
     */
    public BdCloudCommResponse requestToNonDefaultUrl(String serverURL, File file) {
        return FileUploadClient.getInstance().uploadWithRetry(serverURL, file, null, mUseRetries);
    }

    public void requestToNonDefaultUrlAsync(
        String serverURL, File file, ResponseCallback callback) {
        FileUploadClient.getInstance().uploadToServer(serverURL, file, null, callback, mUseRetries);
    }

    /**
     * Numbers the batch entries from 1 in list order, so two pairs produce ids 1 and 2, and each
     * entry repeats connectSource.
     */
    public BdCloudCommResponse requestbatch(String requestMethod, @NonNull JSONObject connectSource,
        @NonNull List<Pair<String, Object[]>> params, Integer timeoutInSeconds) {
        int timeout = timeoutInSeconds == null ? DEFAULT_TIMEOUT_SECONDS : timeoutInSeconds;
        refreshServers();

        JSONArray requestBatch = new JSONArray();
        int i = 1;
        for (Pair<String, Object[]> methodParams : params) {
            JSONObject requestdata = getRequestdata(connectSource, methodParams.first, i, methodParams.second);
            requestBatch.put(requestdata);
            i++;
        }

        return mBdCloudCommWrapper.postJson(requestMethod, requestBatch.toString(), timeout);
    }

    /**
     * A name equal to the raw product id leaves everything unchanged. Any other name replaces the
     * whole list without going through validateServerName, so it must already be a full URL, and
     * from then on automatic refresh is disabled.
     */
    public void setServerName(String serverName) {
        if (ConnectPrefs.getInstance().getProductId().equals(serverName)) {
            return;
        }
        mUseCustomServer = true;
        mServerURLs = new CopyOnWriteArrayList<>(Collections.singletonList(serverName));
        mBdCloudCommWrapper.setServers(mServerURLs);
    }

    /**
     * Passing false also stops refreshServers from ever updating the list.
     */
    public void setUseRetries(boolean enabled) {
        mUseRetries = enabled;
        mBdCloudCommWrapper.setRetryEnabled(enabled);
    }

    public BdCloudCommResponse requestToNonDefaultUrl(
        String serverURL, File file, String fileSignature) {
        return FileUploadClient.getInstance().uploadWithRetry(serverURL, file, fileSignature,
            mUseRetries);
    }

    public void requestToNonDefaultUrlAsync(
        String serverURL, File file, String fileSignature, ResponseCallback callback) {
        FileUploadClient.getInstance().uploadToServer(serverURL, file, fileSignature,
            callback, mUseRetries);
    }

    /**
     * Order matters: ConnectPrefs must be initialised before any BdCloudComm is constructed, and
     * the client id set here is what isInitialized checks.
     */
    public static void initialize(Context ctx, String clientId) {
        CircuitBreaker.init();
        ConnectPrefs.initInstance(ctx);
        setNimbusClientId(clientId);
    }

    public BdCloudCommResponse request(@NonNull String requestMethod, @NonNull JSONObject postData) {
        refreshServers();
        return mBdCloudCommWrapper.postJson(requestMethod, postData.toString(), DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Sends through dispatcher.dispatch with arrayKey, unlike the JSONObject overloads that use
     * postJson.
     */
    public BdCloudCommResponse request(
        String requestMethod, @NonNull JSONArray postData, @NonNull String arrayKey,
        Integer timeoutInSeconds) {
        int timeout = timeoutInSeconds == null ? DEFAULT_TIMEOUT_SECONDS : timeoutInSeconds;
        refreshServers();
        return mBdCloudCommWrapper.dispatch(requestMethod, postData.toString(), arrayKey, timeout);
    }

    public BdCloudCommResponse request(
        @NonNull String requestMethod, @NonNull JSONArray postData, @NonNull String arrayKey) {
        refreshServers();
        return mBdCloudCommWrapper.dispatch(requestMethod, postData.toString(), arrayKey,
            DEFAULT_TIMEOUT_SECONDS);
    }

    public BdCloudCommResponse requestbatch(String requestMethod, @NonNull JSONObject connectSource,
        @NonNull List<Pair<String, Object[]>> params) {
        refreshServers();

        JSONArray requestBatch = new JSONArray();
        int i = 1;
        for (Pair<String, Object[]> methodParams : params) {
            JSONObject requestdata = getRequestdata(connectSource, methodParams.first, i, methodParams.second);
            requestBatch.put(requestdata);
            i++;
        }

        return mBdCloudCommWrapper.postJson(requestMethod, requestBatch.toString(),
            DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * jsonDataString becomes the JSON-RPC "method" field, while requestMethod is the server path
     * used by postJson.
     */
    public void requestAsync(@NonNull String requestMethod, @NonNull String jsonDataString,
        JSONObject jsonParams, JSONObject jsonConnectSource, ResponseCallback callback) {

        JSONObject jRequest = getRequestPayload(jsonDataString, jsonParams, jsonConnectSource);
        new AsyncRequest(requestMethod, jRequest.toString(), callback, DEFAULT_TIMEOUT_SECONDS).execute(null, null);
    }

    public BdCloudCommResponse request(@NonNull String requestMethod, @NonNull String jsonDataString,
        JSONObject jsonParams, JSONObject jsonConnectSource, Integer timeoutInSeconds) {
        int timeout = timeoutInSeconds == null ? DEFAULT_TIMEOUT_SECONDS : timeoutInSeconds;
        refreshServers();
        JSONObject jRequest = getRequestPayload(jsonDataString, jsonParams, jsonConnectSource);
        return mBdCloudCommWrapper.postJson(requestMethod, jRequest.toString(), timeout);
    }

    public BdCloudCommResponse request(@NonNull String requestMethod, @NonNull String jsonDataString,
        JSONObject jsonParams, JSONObject jsonConnectSource) {
        refreshServers();
        JSONObject jRequest = getRequestPayload(jsonDataString, jsonParams, jsonConnectSource);
        return mBdCloudCommWrapper.postJson(requestMethod, jRequest.toString(), DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Unlike AsyncRequest, this runs refreshServers on the calling thread before the upload is
     * handed off.
     */
    public void requestAsync(String requestMethod, File file, ResponseCallback callback) {
        refreshServers();
        requestUploadFileAsync(requestMethod, file, null, callback);
    }

    /**
     * No explicit refresh is needed here, because AsyncRequest.doInBackground performs one.
     */
    public void requestAsync(@NonNull String requestMethod, @NonNull String jsonDataString,
        JSONObject jsonParams, JSONObject jsonConnectSource, ResponseCallback callback, Integer timeoutInSeconds) {

        int timeout = timeoutInSeconds == null ? DEFAULT_TIMEOUT_SECONDS : timeoutInSeconds;
        JSONObject jRequest = getRequestPayload(jsonDataString, jsonParams, jsonConnectSource);
        new AsyncRequest(requestMethod, jRequest.toString(), callback, timeout).execute(null, null);
    }

    public BdCloudCommResponse request(String requestMethod, File file) {
        refreshServers();
        return requestUploadFile(requestMethod, file, null);
    }

    public BdCloudCommResponse request(
        String requestMethod, File file, String fileSignature) {
        refreshServers();
        return requestUploadFile(requestMethod, file, fileSignature);
    }

    public void requestAsync(String requestMethod, File file, String fileSignature, ResponseCallback callback) {
        refreshServers();
        requestUploadFileAsync(requestMethod, file, fileSignature, callback);
    }
}
