/*
 * Sends a request body to a list of cloud servers and returns one response object that holds
 * either the server's reply or a JSON error. dispatch numbers the request and walks the configured
 * servers in order, calling sendQuery for each. sendQuery first checks preconditions: the circuit
 * breaker must be initialized and the device must be online. When JWT is enabled it hands the
 * request to the shared cloud comm instead. Otherwise it may replay a cached reply for a blocked
 * service, or post over HttpsURLConnection with optional retries, and it reports each outcome back
 * to the circuit breaker. setServers must be called before dispatch, and retryEnabled changes
 * every later sendQuery.
 */
package app.connect;

import android.text.TextUtils;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.velroro.BdCloudComm;
import com.bd.android.shared.velroro.BdCloudCommLogger;
import com.bd.android.shared.velroro.BdCloudCommResponse;
import com.bd.android.shared.velroro.CloudCommExtensionsKt;
import cloud.albeno.CircuitBreaker;
import cloud.albeno.ServiceAliveResponse;
import com.bd.android.shared.logging.FileLogging;

import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Headers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import kotlin.Pair;

import org.apache.http.conn.ConnectTimeoutException;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import app.belrero.CloudCommUtils;
import app.belrero.SharedCloudComm;
import app.settings.AppSettings;
import cloud.sydalor.CloudError;
import cloud.sydalor.CloudResponse;

public class CloudRequestDispatcher {

    public static final String TAG = "b";
    /**
     * This counter is static, so it is shared by every instance. Each dispatch takes the next
     * number, and that number appears in the log lines of all its attempts, so lines from
     * interleaved requests can be matched.
     */
    public static int requestCounter = 0;
    /**
     * setServers swaps in a filled list and dispatch walks it in order. Because it is a
     * CopyOnWriteArrayList, a dispatch loop keeps iterating its own snapshot even if setServers
     * replaces the list during the loop.
     */
    public volatile CopyOnWriteArrayList<String> servers;
    /**
     * When false, each server gets one attempt. When true, it gets four, because trials counts
     * down from 3 through 0.
     */
    public boolean retryEnabled = false;
    /**
     * Both ids are read once, when the instance is built. Each matching header is sent only while
     * its value is non-null.
     */
    public String clientId = BdCloudComm.getNimbusClientId();
    public String installId = ConnectPrefs.getInstance().getClientUuid();


    /**
     * Never returns null. The code is either the HTTP status or a negative local failure code, and
     * the body is either the server text or an {"error":...} JSON string.
     */
    public final BdCloudCommResponse  sendQuery(int num, String server, String service, String payload, String contentType, int timeoutSeconds) {
        HttpsURLConnection urlConnection;
        int responseCode = -1;
        String error = "";
        BdCloudCommResponse bdCloudCommResponse;
        String fullUrl = CloudCommUtils.INSTANCE.createServiceUrl(server, service, false);
        String method = extractMethodName(payload);
        ServiceAliveResponse response;

        // This check runs before any network or connectivity work, so an uninitialized breaker
        // always yields -2, even offline.
        if (!CircuitBreaker.isInitialized()) {
            // EvroVioBuilder was not initialized.
            String message = String.format("{\"error\":\"%s\"}", "EvroVioBuilder not initialized!");
            return new BdCloudCommResponse(-2, message, fullUrl, method);
        }

        // Going offline returns -102 without recording anything in the circuit breaker.
        if (!BDUtils.isInternetOn(ConnectPrefs.getInstance().getContext())) {
            String message =  "No internet connection in 'ask' method to: " + server + "/" + service;
            FileLogging.logToFile(message);
            BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, "No internet connection in 'ask' method. Service: " + service + ". Payload: " + payload + ". Server: " + server);
            return new BdCloudCommResponse(-102,
                    String.format("{\"error\":\"%s\"}", "No internet connection"), fullUrl, method);
        }
        // JWT-enabled requests go through the shared cloud comm
        if (AppSettings.INSTANCE.isJwtEnabled()) {
            // A timeout of 30 counts as the default and sends a null override, so the shared comm
            // uses its own timeout. Any other value, for example 10, is passed through as 10.
            Integer timeoutOverride = null;
            if (timeoutSeconds != 30) {
                timeoutOverride = timeoutSeconds;
            }
            SharedCloudComm cloudComm = new SharedCloudComm();
            CloudResponse cloudResponse = cloudComm.requestAsk(
                    num, server, service, payload, contentType, timeoutOverride);
            return buildResponse(cloudResponse, fullUrl, method);
        }
        if (service != null) {
            // If the breaker marks the service dead and holds a cached pair whose parts are both
            // non-null, that code and body are replayed without any network call. A dead service
            // with no cached pair still falls through to a real request.
            response = CircuitBreaker.getInstance().isServiceAlive(service,method);
            if (!response.isServiceAlive()) {
                Pair lastResponse = response.getLastResponse();
                if (lastResponse != null && lastResponse.getSecond() != null && lastResponse.getFirst() != null) {
                    String message = "answer for (" + num + "); --blocked by cloud guardian with last response-- :" + lastResponse.getSecond();
                    FileLogging.logToFile(message);
                    BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, message);
                    return new BdCloudCommResponse((Integer) lastResponse.getFirst(), (String) lastResponse.getSecond(),fullUrl, method);
                }
            }
        }

        ByteArrayOutputStream bo;
        InputStream in;
        String path = RequestUtils.joinUrl(server, service);
        int trials;
        String answer;

        // Only the short message, without the payload, goes to the general file log. The payload
        // goes only to the private-zone log, and any payload over 4096 chars is cut to its first
        // 1000 chars plus "...". A 5000-char payload logs 1000 chars, while a 4096-char one logs
        // in full.
        StringBuilder msg = new StringBuilder("making POST request (" + num + ") to: " + path);
        FileLogging.logToFile(msg.toString());
        msg.append(" with payload: ");
        if (payload.length() > 4096) {
            msg.append(payload.substring(0, 1000)).append("...");
        } else {
            msg.append(payload);
        }
        BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, msg.toString());
        trials = this.retryEnabled ? 3 : 0;

        while (trials >= 0) {
            trials--;
            // trials has already been decremented here. With retries on, the first pass has trials
            // 2 and logs 3-2 = 1, and the last logs 4. With retries off, trials is -1 and the log
            // shows 0-(-1) = 1.
            BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "attempt #" + ((this.retryEnabled ? 3 : 0) - trials) + " for query(" + num + ")");
            // A null connection comes from a malformed URL or a failed open. It moves straight to
            // the next trial without sending anything.
            urlConnection = openConnection(path);
            if (urlConnection == null) {
                error = "UNKNOWN error while getting HTTP url connection";
                continue;
            }
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            if (clientId != null) {
                urlConnection.setRequestProperty("X-Nimbus-ClientId", clientId);
            }
            if (installId != null) {
                urlConnection.setRequestProperty("X-Nimbus-UUID", installId);
            }
            urlConnection.setRequestProperty("Content-type", contentType);
            String userAgent = RequestUtils.buildUserAgent(ConnectPrefs.getInstance().getContext());
            if (userAgent != null) {
                urlConnection.setRequestProperty("User-Agent", userAgent);
            }
            // The same limit applies separately to connecting and to each read. For example, 30 s
            // becomes 30000 ms for each.
            int timeoutMs = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
            urlConnection.setConnectTimeout(timeoutMs);
            urlConnection.setReadTimeout(timeoutMs);

            // Debug
            if (BDUtils.isVerboseLoggingEnabled()) {
                BDUtils.logDebugDebug(TAG, "===========Request Headers============");
                Map<String, List<String>> requestHeaders = urlConnection.getRequestProperties();
                for (String key : requestHeaders.keySet()) {
                    List<String> values = requestHeaders.get(key);
                    BDUtils.logDebugDebug(TAG, key + " : " + TextUtils.join(",", values));
                }
                BDUtils.logDebugDebug(TAG, "======================================");
            }
            // Every write failure sets a negative code and message, then moves to the next trial.
            // After the last trial, that final code and message become the result. The IOException
            // subclasses must be caught before the general IOException clause, or they would all
            // collapse into -110.
            OutputStream out = null;
            boolean written = false;
            try {
                out = urlConnection.getOutputStream();
                out.write(payload.getBytes());
                out.close();
                written = true;
            } catch (SSLHandshakeException se) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, se.toString());
                error = "ssl handshake exception";
                responseCode = -105;
                continue;
            } catch (SocketTimeoutException se) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, se.toString());
                error = "socket timeout";
                responseCode = -103;
                continue;
            } catch (CancellationException ce) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, ce.toString());
                error = "cancellation exception";
                responseCode = -111;
                continue;
            } catch (UnknownHostException uh) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, uh.toString());
                error = "unable to resolve host";
                responseCode = -102;
                continue;
            } catch (ConnectTimeoutException ce) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, ce.toString());
                error = "connection timeout";
                responseCode = -104;
                continue;
            } catch (IOException ie) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, ie.toString());
                responseCode = -110;
                error = "IO exception when writing to server";
                continue;
            } catch (Exception e) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                responseCode = -101;
                error = "unknown exception when writing to server";
                continue;
            } finally {
                if (!written) {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    urlConnection.disconnect();
                }
            }

            try {
                // A 4xx or 5xx status comes back here as a plain value. Only an IOException skips
                // to the next trial.
                responseCode = urlConnection.getResponseCode();
            } catch (IOException ie) {
                BDUtils.logDebugError(TAG, Log.getStackTraceString(ie));
                error = "IO exception when getting HTTP response code";
                urlConnection.disconnect();
                continue;
            }

            byte[] buff = new byte[4096];
            // On success the whole body is read with no size cap, and the method returns at once,
            // so no more trials run.
            if (SharedUtils.isHttpCodeSuccess(responseCode)) {
                try {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (IOException ie) {
                    BDUtils.logDebugError(TAG, Log.getStackTraceString(ie));
                    error = "IO exception when getting URL input stream";
                    responseCode = -110;
                    urlConnection.disconnect();
                    continue;
                }

                bo = new ByteArrayOutputStream();
                try {
                    int len;
                    while ((len = in.read(buff, 0, 4096)) != -1) {
                        bo.write(buff, 0, len);
                    }
                    in.close();
                    bo.close();
                    urlConnection.disconnect();
                    answer = new String(bo.toByteArray(), "UTF-8");
                } catch (IOException ie) {
                    error = "IO exception while reading server response";
                    responseCode = -110;
                    urlConnection.disconnect();
                    continue;
                }

                BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "server answer for (" + num + "): " + answer);
                bdCloudCommResponse = new BdCloudCommResponse(responseCode, answer, fullUrl, method);
                if (service != null) {
                    // A 2xx body can still carry an error, for example a JSON-RPC error object. In
                    // that case the breaker records an error event with the JSON-RPC code instead
                    // of a success.
                    if (bdCloudCommResponse.getErrorResponse() == null) {
                        CircuitBreaker.getInstance().addSuccessEvent(service, method, DateTime.now().getMillis());
                    } else {
                        CircuitBreaker.getInstance().addErrorEvent(service, method, DateTime.now().getMillis(), answer, bdCloudCommResponse.getErrorCodeFromJsonRPC(), null);
                    }
                }
                return bdCloudCommResponse;
            }

            // For a non-success status the error body becomes the message and the loop goes on, so
            // with retries on, an HTTP error is tried again. The last response's body is what gets
            // reported.
            try {
                in = new BufferedInputStream(urlConnection.getErrorStream());
                bo = new ByteArrayOutputStream();
                int len;
                int cnt = 0;
                // The cap is checked only after each read, and a read can return up to 4096 bytes.
                // Any chunk read while cnt is already at least 1024 is dropped. Reads of 1000 and
                // then 4096 bytes keep 5096 bytes.
                while (((len = in.read(buff, 0, 4096)) != -1) && (cnt < 1024)) {
                    cnt += len;
                    bo.write(buff, 0, len);
                }
                in.close();
                bo.close();
                error = (new String(bo.toByteArray(), "UTF-8")).trim();
            } catch (IOException ie) {
                error = "error while reading http status line";
            }
            urlConnection.disconnect();
            FileLogging.logToFile("server error for (" + num + "): " + error);
        }

        // This point is reached only after every trial has failed. It wraps the last message, for
        // example {"error":"socket timeout"}, with the last responseCode.
        JSONObject errJson = new JSONObject();
        try {
            errJson.put("error", error);
        } catch (JSONException ignored) {
        }

        // Report the failure to the circuit breaker, unless the host could not be resolved.
        if (service != null && responseCode != -102) {
            // For an HTTP error status the real status, for example 503, is reported. Otherwise
            // the negative local code is reported.
            CircuitBreaker.getInstance().addErrorEvent(service, method, DateTime.now().getMillis(), error, null, responseCode);
        }

        return new BdCloudCommResponse(responseCode, errJson.toString(),fullUrl, method);
    }

    /**
     * Returns null instead of throwing. The URL must be https, because the result is cast to
     * HttpsURLConnection and only MalformedURLException and IOException are caught.
     */
    public final HttpsURLConnection openConnection(String url) {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException me) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(me));
            return null;
        }
        try {
            return (HttpsURLConnection) u.openConnection();
        } catch (IOException ie) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(ie));
            return null;
        }
    }

    /**
     * Gets the value of the first "method" key that holds letters, digits, '-' or '_'.
     * {"jsonrpc":"2.0","method":"get_status"} gives "get_status", while "a.b" fails the match and
     * gives "". A null or empty payload also gives "".
     */
    public final String extractMethodName(String payload) {
        if (TextUtils.isEmpty(payload)) return "";
        String methodNameRegex = "\"method\"\\s*:\\s*\"([a-zA-Z0-9-_]*)\".*";
        Matcher matcher = Pattern.compile(methodNameRegex).matcher(payload);
        if (matcher.find()) {
            if (matcher.groupCount() > 0) {
                return matcher.group(1);
            }
        }
        return "";
    }


    /**
     * The shared comm's result is mapped onto the same response type that sendQuery returns. With
     * an error, the body is that error as JSON. Without one, the body is the request id, not a
     * server payload.
     */
    public final BdCloudCommResponse buildResponse(CloudResponse cloudResponse, String fullUrl, String method) {
        CloudError cloudError = cloudResponse.getError();
        if (cloudError != null) {
            JSONObject errorObj = CloudCommExtensionsKt.toJSON(cloudError);
            return new BdCloudCommResponse(cloudResponse.getStatus(), errorObj.toString(),fullUrl, method);
        } else {
            return new BdCloudCommResponse(cloudResponse.getStatus(), cloudResponse.getRequestId(),fullUrl, method);
        }
    }


    /**
     * Same as dispatch, with the content type fixed to application/json.
     */
    public BdCloudCommResponse postJson(String server, String payload, int timeoutSeconds) {
        return dispatch(server, payload, "application/json", timeoutSeconds);
    }

    /**
     * Initiates the request, trying each configured server in turn.
     *
     * @param server  Service path appended to each configured server.
     * @param payload The body of the request.
     */
    public BdCloudCommResponse dispatch(String server, String payload, String contentType, int timeoutSeconds) {
        int num;
        synchronized (CloudRequestDispatcher.class) {
            num = requestCounter++;
        }
        BDUtils.logDebugDebug("DISPATCH", "Request in BdCloudCommWrapper...");

        BdCloudCommResponse response = null;
        BDUtils.logDebugDebug("DISPATCH", " Dispatched request, mServers = " + servers);

        // The same num, service path and payload are reused on each server, and each server gets
        // its own retry cycle from sendQuery.
        for (String aServer : servers) {
            BDUtils.logDebugDebug("DISPATCH", " Making request on " + aServer + " ...");
            response = sendQuery(num, aServer, server, payload, contentType, timeoutSeconds);
            int code = response.getHttpResponseCode();

            // stop on success, or when a non-default timeout was requested
            if (SharedUtils.isHttpCodeSuccess(code)
                    || timeoutSeconds != 30) {
                break;
            }
        }

        // response stays null only when the server list is empty. In that case the caller receives
        // null.
        if (response == null) {
            BdCloudComm.report(new NullPointerException("Service : " + server + ", request response is null"));
        }

        return response;
    }

    /**
     * Sends a request with an empty body and the given headers.
     */
    public BdCloudCommResponse postWithHeaders(String url, Map<String, String> headers) {
        // This path skips the server list, the circuit breaker and retries, and uses the given URL
        // as is.
        OkHttpClient client = new OkHttpClient();
        //request body
        RequestBody body = RequestBody.create(new byte[0]);
        Headers.Builder headersBuilder = new Headers.Builder();

        //adding headers
        for(String key : headers.keySet()) {
            String finalVal = headers.get(key);
            // Headers whose value is null are skipped instead of being sent.
            if(finalVal != null) {
                headersBuilder.add(key, finalVal);
            }
        }
        //building the request
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .headers(headersBuilder.build())
                .build();

        Call call = client.newCall(request);
        // The code stays -109 and the body stays "" only when the call throws IOException.
        // Otherwise the call's own status and body are returned.
        int responseCode = -109;
        String json = "";
        BDUtils.logDebugDebug(TAG, "Making post request to " + url + "with headers " + headersBuilder.build());

        try {
            Response response  = call.execute();
            responseCode = response.code();
            json = response.body().string();
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
            json = "";
        }
        return new BdCloudCommResponse(responseCode, json);
    }

    /**
     * Will set the server list.
     *
     * @param servers New list of servers
     */
    public void setServers(List<String> servers) {
        // A new list is filled and then swapped in, so a dispatch already walking the old list
        // never sees it emptied.
        this.servers = new CopyOnWriteArrayList<>(servers);
    }

    /**
     * Enable retry mechanism for this request
     */
    public void setRetryEnabled(boolean isRetryEnabled) {
        this.retryEnabled = isRetryEnabled;
    }
}
