/*
 * Uploads a file as the raw body of an HTTPS POST and turns every outcome into a
 * BdCloudCommResponse, whether a success, an HTTP error or a thrown exception. One lazily created
 * client holds a Retrofit service whose OkHttp interceptor adds identification headers to each
 * request. executeWithRetry runs a call synchronously up to three times. uploadToServers instead
 * enqueues the call and lets DispatchCallback either retry a single server or fall through an
 * ordered server list, handing the final result to the caller's callback. Each retry path takes its
 * limit from its own canRetryOnError: 3, or 0.
 */
package com.bd.android.shared.velroro;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import app.connect.ConnectPrefs;
import app.connect.RequestUtils;

import okhttp3.logging.HttpLoggingInterceptor;
import android.util.Log;

public class FileUploadClient {
    /**
     * Incremented once per executeWithRetry call and used only to number queries in the log lines.
     */
    public static int requestCount = 0;

    public static final String logTag   = "a";
    public static FileUploadClient instance;

    /**
     * Built once in the constructor; every upload call is created from it.
     */
    public IFileUploadService uploadService = null;

    public FileUploadClient() {
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        // The lambda rebuilds each request from the original, adding the Nimbus client id, the
        // stored client UUID, the user agent when one could be built, and, under verbose logging,
        // an x-benchmark value unless the request already has one. Method and body are copied from
        // the original, so the POST itself is unchanged.
        client.addInterceptor((chain)-> {
            Request original = chain.request();
            ConnectPrefs connectPrefs = ConnectPrefs.getInstance();

            Request.Builder requestBuilder = original.newBuilder();
            requestBuilder.addHeader("X-Nimbus-ClientId", BdCloudComm.getNimbusClientId());
            requestBuilder.addHeader("X-Nimbus-UUID", connectPrefs.getClientUuid());
            String userAgent = RequestUtils.buildUserAgent(connectPrefs.getContext());
            if (userAgent != null) {
                requestBuilder.addHeader("User-Agent", userAgent);
            }
            if (BDUtils.isVerboseLoggingEnabled() && original.header("x-benchmark") == null) {
                requestBuilder.addHeader("x-benchmark", "true");
            }
            requestBuilder.method(original.method(), original.body());

            return chain.proceed(requestBuilder.build());
        });

        if (BDUtils.isVerboseLoggingEnabled()) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            client.addInterceptor(logging);
        }

        // Retrofit needs a base URL ending in a slash, but uploads pass an absolute URL through
        // @Url, which takes its place.
        this.uploadService = new Retrofit.Builder().baseUrl(RequestUtils.ensureTrailingSlash("https://www.cloud-test.example/")).client(client.build()).build().create(IFileUploadService.class);
    }

    /**
     * Static wrappers that DispatchCallback uses so that next-server calls and result conversion
     * go through the given client instance.
     */
    public static Call<ResponseBody> createUploadCall(FileUploadClient uploadClient, String serverUrl, File file, String mimeType) {
        return uploadClient.buildUploadCall(serverUrl, file, mimeType);
    }

    public static BdCloudCommResponse errorResponseOf(FileUploadClient uploadClient, Throwable exception) {
        return uploadClient.mapExceptionToResponse(exception);
    }

    public static BdCloudCommResponse responseOf(FileUploadClient uploadClient, Response<ResponseBody> response) {
        return uploadClient.parseResponse(response);
    }

    /**
     * Created on first use and then reused for every upload.
     */
    public static FileUploadClient getInstance() {
        if (instance == null) {
            instance = new FileUploadClient();
        }

        return instance;
    }

    /**
     * Runs the call on the current thread. With canRetryOnError true the do-while continues while
     * 3 > attemptNr, so at most three attempts; with false, the limit is 0 and the body still
     * runs once. The last parsed or mapped response is returned, so a final failure comes back as
     * a response object rather than an exception.
     */
    public final BdCloudCommResponse executeWithRetry(Call<ResponseBody> call, boolean canRetryOnError) {
        BdCloudCommResponse response;
        int queryNr = requestCount++;
        int attemptNr = 0;

        int attemptLimit = canRetryOnError ? 3 : 0;

        do {
            BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, logTag, "attempt #" + ++attemptNr + " for query("+queryNr+")");
            try {
                Response<ResponseBody> responseResult = call.execute();
                // Parsed before the success check, so response holds a value whenever the loop
                // exits through the break.
                response = parseResponse(responseResult);

                if (responseResult.isSuccessful()) {
                    break;
                }
            } catch (Exception e) {
                response = mapExceptionToResponse(e);
            }

            // A Retrofit Call can be executed only once, so a clone is taken for the next attempt;
            // exception results always qualify, since errorToJson gives them an error object.
            if (response.getErrorResponse() != null) {
                call = call.clone();
            }
        } while (attemptLimit > attemptNr);
        return response;
    }

    /**
     * Carries the whole server list and the current index into the callback, so a failure can move
     * on to the next server without the caller stepping in.
     */
    public final void enqueueWithCallback(final Call<ResponseBody> call,
                                     final List<String> serverUrls,
                                     final int index,
                                     final File file,
                                     final String format,
                                     final BdCloudComm.ResponseCallback callback,
                                     final boolean canRetryOnError) {
        call.enqueue(new DispatchCallback(serverUrls, index, file, format, callback, canRetryOnError));
    }

    /**
     * A null MIME type falls back to application/octet-stream; the file is sent as the whole body,
     * and serverUrl must be absolute because it replaces the base URL.
     */
    public final Call<ResponseBody> buildUploadCall(String serverUrl, File file, String mimeType) {
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);

        return uploadService.uploadFile(serverUrl, requestFile);
    }

    /**
     * Builds {"error":{"message":"<exception toString>"}}, or "UNKNOWN ERROR" for null, so
     * BdCloudCommResponse.getErrorResponse reads it as an error. Its missing "code" makes
     * getErrorCodeFromJsonRPC return -101.
     */
    public final String errorToJson(Throwable error) {
        JSONObject responseObj = new JSONObject();
        JSONObject errorObj = new JSONObject();
        String errorMsg;

        if (null == error) {
            errorMsg = "UNKNOWN ERROR";
        } else {
            errorMsg = error.toString();
        }

        try {
            errorObj.put("message", errorMsg);
            responseObj.put("error", errorObj);
        } catch (JSONException e) {
            BDUtils.logDebugError(logTag, "JSONException: "+ android.util.Log.getStackTraceString(e));
        }

        return responseObj.toString();
    }

    /**
     * The negative code goes into the HTTP result code slot. The subclass checks must stay ahead
     * of the IOException branch: UnknownHostException, SocketTimeoutException and
     * SSLHandshakeException are IOExceptions and would otherwise all get -101. Because the error
     * body has no "code", these responses never trigger an invalid-credentials event.
     */
    public final BdCloudCommResponse mapExceptionToResponse(Throwable exception) {
        BdCloudCommResponse exceptionResult;

        if (exception instanceof UnknownHostException) {
            exceptionResult = new BdCloudCommResponse(-102, errorToJson(exception));

        } else if (exception instanceof SocketTimeoutException) {
            exceptionResult = new BdCloudCommResponse(-103, errorToJson(exception));

        } else if (exception instanceof org.apache.http.conn.ConnectTimeoutException) {
            exceptionResult = new BdCloudCommResponse(-104, errorToJson(exception));

        } else if (exception instanceof SSLHandshakeException) {
            exceptionResult = new BdCloudCommResponse(-105, errorToJson(exception));

        } else if (exception instanceof IOException) {
            exceptionResult = new BdCloudCommResponse(-101, errorToJson(exception));

        } else if (exception instanceof InvalidParameterException) {
            exceptionResult = new BdCloudCommResponse(-106, errorToJson(exception));

        } else if (exception instanceof RuntimeException) {
            exceptionResult = new BdCloudCommResponse(-106, errorToJson(exception));

        } else {
            exceptionResult = new BdCloudCommResponse(-101, errorToJson(exception));
        }

        return exceptionResult;
    }

    /**
     * Builds the response from the status and the string of whichever body the branch reads.
     * Reading that body can throw IOException, which yields code -107 with an error JSON instead.
     */
    public final BdCloudCommResponse parseResponse(Response<ResponseBody> data) {
        BdCloudCommResponse rawResponse;

        try {
            if (data.isSuccessful()) {
                // 2xx (successful) range responses go to 'response' field.
                ResponseBody errorBody = data.body();
                rawResponse = new BdCloudCommResponse(data.code(), errorBody != null ? errorBody.string() : "");
            } else {
                // Any other errors, like 4xx client error and 5xx server error responses go to 'errorBody' field.
                ResponseBody errorBody = data.errorBody();
                rawResponse = new BdCloudCommResponse(data.code(), errorBody.string());
            }
        } catch (IOException e) {
            rawResponse = new BdCloudCommResponse(-107, errorToJson(e));

        }

        return rawResponse;
    }

    /**
     * Asynchronous result handler. For a single server it retries the same call; for several it
     * moves to the next server and never retries one. Only the last attempt's outcome reaches the
     * callback.
     */
    public class DispatchCallback implements Callback<ResponseBody> {

        /**
         * Counts retries of this instance; a retry re-enqueues this same instance, so the count
         * persists, while each next-server callback starts from zero.
         */
        public int retryCount = 0;

        public BdCloudComm.ResponseCallback callback;
        public boolean canRetryOnError;
        public int serverIndex;
        public List<String> servers;
        public File file;
        public String format;

        public DispatchCallback(List<String> serverUrls, int index, File file, String format, BdCloudComm.ResponseCallback callback, boolean canRetryOnError) {
            this.callback = callback;
            this.canRetryOnError = canRetryOnError;
            this.serverIndex = index;
            this.servers = serverUrls;
            this.file = file;
            this.format = format;
        }

        @Override
        public void onResponse(@NonNull Call<ResponseBody> call, Response<ResponseBody> response) {
            if (response.isSuccessful()) {
                callback.onResponseCallback(responseOf(FileUploadClient.this, response));
                return;
            }

            // Non-success HTTP statuses are handled like failures: retried on a lone server, or
            // passed on to the next server.
            if (servers.size() == 1) {
                int attemptLimit = canRetryOnError ? 3 : 0;

                // retryCount is tested before it is incremented, so with canRetryOnError true the
                // checks at 0, 1 and 2 pass and the request is sent four times before the fourth
                // failure is delivered; with false the first failure is delivered.
                if (retryCount < attemptLimit) {
                    call.clone().enqueue(this);
                } else {
                    callback.onResponseCallback(responseOf(FileUploadClient.this, response));
                }
                ++retryCount;
                return;
            }
            // With servers [A, B], a failure on A enqueues a fresh call to B with index 1; if B
            // also fails, nextIndex 2 equals the size and B's response is delivered.
            int nextIndex = serverIndex + 1;
            if (nextIndex < servers.size()) {
                BDUtils.logDebugDebug("DISPATCH", " RetrofitCallback, Dispatch server, trying - " + servers.get(nextIndex));
                Call<ResponseBody> nextCall = createUploadCall(FileUploadClient.this, servers.get(nextIndex), file, format);
                nextCall.enqueue(new DispatchCallback(servers, nextIndex, file, format, callback, canRetryOnError));
            } else {
                callback.onResponseCallback(responseOf(FileUploadClient.this, response));
            }
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable exception) {
            // Same flow as onResponse, but the result handed to the callback is the thrown
            // exception mapped through mapExceptionToResponse.
            if (servers.size() == 1) {
                int attemptLimit = this.canRetryOnError ? 3 : 0;

                if (retryCount < attemptLimit) {
                    call.clone().enqueue(this);
                } else {
                    callback.onResponseCallback(
                            errorResponseOf(FileUploadClient.this, exception));
                }
                ++retryCount;
                return;
            }
            // From the provided server list, return result for the last one
            int nextIndex = serverIndex + 1;
            if (nextIndex < servers.size()) {
                BDUtils.logDebugDebug("DISPATCH", " RetrofitCallback, Dispatch server, trying - " + servers.get(nextIndex));
                Call<ResponseBody> nextCall = createUploadCall(FileUploadClient.this, servers.get(nextIndex), file, format);
                nextCall.enqueue(new DispatchCallback(servers, nextIndex, file, format, callback, canRetryOnError));
            } else {
                callback.onResponseCallback(
                        errorResponseOf(FileUploadClient.this, exception));
            }
        }
    }

    /**
     * Synchronous single-server upload; blocks the caller until the last attempt finishes.
     */
    public BdCloudCommResponse uploadWithRetry(String serverUrl, File file, String format, boolean canRetryOnError) {
        return executeWithRetry(buildUploadCall(serverUrl, file, format), canRetryOnError);
    }

    public void uploadToServer(String serverUrl,
                               File file,
                               String format,
                               final BdCloudComm.ResponseCallback callback,
                               final boolean canRetryOnError) {

        // A one-element list selects DispatchCallback's same-server retry path instead of server
        // fallback.
        List<String> servers = new ArrayList<>();
        servers.add(serverUrl);

        uploadToServers(servers, file, format, callback, canRetryOnError);
    }

    public void uploadToServers(final List<String> servers,
                               File file,
                               String format,
                               final BdCloudComm.ResponseCallback callback,
                               final boolean canRetryOnError) {

        // With a null callback nothing is enqueued or sent; the list must hold at least one URL,
        // since the first is read without a check.
        if (null != callback) {
            enqueueWithCallback(buildUploadCall(servers.get(0), file, format), servers, 0, file, format, callback, canRetryOnError);
        }
    }
}
