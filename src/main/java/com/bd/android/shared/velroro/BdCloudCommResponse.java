/*
 * Wraps one HTTP result code and its raw response body, and offers JSON views of that body that
 * reparse the text on every call. Construction has side effects: the constructor checks the status
 * and the body's "error" object for rejected credentials. When it finds them, it posts an
 * Events.InvalidCredentials event on the EventBus and tracks an "m_account_authenticated"
 * analytics event with the failure details. The JWT 401 case is checked first, then a JSON-RPC
 * error object through parseWrongCredentialsError, then a 409 status, so at most one failure is
 * reported per response. The error-code and message helpers look into an optional nested "data"
 * object and fall back to fixed marker values when fields are missing.
 */
package com.bd.android.shared.velroro;

import app.settings.AppSettings;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.eventbus.Events;
import com.bd.android.shared.logging.FileLogging;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.events2.EventsManager;
import analytics.AnalyticsEvent;

public class BdCloudCommResponse {
    private static final String tag = "cloudcomm";
    /**
     * Raw body exactly as received; may be null, and every getter below parses it again rather
     * than caching a result.
     */
    private String mJsonResponse = null;
    /**
     * Either a real HTTP status or, for responses that FileUploadClient builds from exceptions, a
     * negative local code such as -102; nothing here checks the range.
     */
    private int mHttpResultCode = 0;
    private static final String JKEY_DATA = "data";
    private static final String JKEY_MESSAGE = "message";

    /**
     * Together with DEVICE_NOT_FOUND_ERROR_CODE, a code that parseWrongCredentialsError maps to a
     * device-removed failure, but only when JWT is enabled.
     */
    private static final int DEVICE_REMOVED_ERROR_CODE_JWT = -32603;
    private static final String REASON_DEVICE_REMOVED = "DEVICE_REMOVED";
    private static final String REASON_INVALID_TOKENS = "INVALID_TOKENS";
    private static final String JKEY_REASON = "reason";
    private static final String JKEY_CODE = "code";
    /**
     * Log message prefix, not the exception type; the catch clauses still refer to the imported
     * class because they name a type there.
     */
    private static final String JSONException = "JSONException: ";
    private static final int DEVICE_NOT_FOUND_ERROR_CODE = 1003;

    /**
     * Creates a new response object
     * @param httpResultCode - the http result code of the received response
     * @param jsonResponse - the received json response
     */
    public BdCloudCommResponse(int httpResultCode, String jsonResponse){
        // Delegates with status 0 and no server or method, so analytics from this path omit the
        // server and method fields.
        this(0, httpResultCode, jsonResponse, null, null);
    }

    /**
     * The server URL and method are kept only for the analytics properties; status defaults to 0,
     * which appears only in log lines.
     */
    public BdCloudCommResponse(int httpResultCode, String jsonResponse, String serverUrl, String method){
        this(0, httpResultCode, jsonResponse, serverUrl, method);
    }

    /**
     * Status is carried only into the file-log messages of the main constructor.
     */
    public BdCloudCommResponse(int status, int httpResultCode, String jsonResponse){
        this(status, httpResultCode, jsonResponse, null, null);
    }

    public BdCloudCommResponse(int status, int httpResultCode, String jsonResponse, String serverUrl, String method){
        mHttpResultCode = httpResultCode;
        mJsonResponse = jsonResponse;

        // These helpers all reparse mJsonResponse, so the two assignments above must come first;
        // the message and code are computed even when no failure ends up reported.
        JSONObject errorResponse = getErrorResponse();
        String errorResponseMessage = getErrorMessageFromJsonRPC();
        int errorCodeFromJsonRPC = getErrorCodeFromJsonRPC();
        Map<String, String> eventProperties = new HashMap<>();

        // With JWT on, a 401 always counts as invalid tokens, even if the body also holds an error
        // object; with JWT off, a 401 falls through to the error-object and 409 checks.
        boolean jwtEnabled = AppSettings.INSTANCE.isJwtEnabled();
        if (jwtEnabled && httpResultCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
            FileLogging.logToFile("token blocklist (401) for ("+status+") with response: " + jsonResponse);
            EventBus.getDefault().post(new Events.InvalidCredentials(REASON_INVALID_TOKENS));
            // A non-JSON body such as "token revoked" becomes the analytics sub-reason; a JSON or
            // empty body yields null, so the sub-reason falls back to INVALID_TOKENS.
            String subReason = getPlainStringBody();
            if (subReason == null) {
                subReason = REASON_INVALID_TOKENS;
            }
            putWrongCredentialsFields(eventProperties, "jwt_validation", REASON_INVALID_TOKENS, subReason,
                    errorCodeFromJsonRPC, httpResultCode, serverUrl, method);
        } else if (errorResponse != null) {
            FileLogging.logToFile("server error for ("+status+") with response code=" + httpResultCode + " and response: " + jsonResponse);
            // Only recognized codes produce an event. An error object without a "code" key returns
            // null and nothing is posted, as with the {"error":{"message":...}} bodies
            // FileUploadClient builds from exceptions.
            AuthFailure authFailure = parseWrongCredentialsError(errorResponse, jwtEnabled);
            if (authFailure != null) {
                EventBus.getDefault().post(new Events.InvalidCredentials(authFailure.reason));
                putWrongCredentialsFields(eventProperties, authFailure.authType, authFailure.reason, errorResponseMessage,
                        errorCodeFromJsonRPC, httpResultCode, serverUrl, method);
            }
        } else if (httpResultCode == 409 /* Conflict */) {
            EventBus.getDefault().post(new Events.InvalidCredentials("INVALID_JWT_TOKEN"));
            putWrongCredentialsFields(eventProperties, "jwt_validation", "INVALID_JWT_TOKEN", errorResponseMessage,
                    errorCodeFromJsonRPC, httpResultCode, serverUrl, method);
        }

        // Each branch that detected a failure filled the map, so an empty map means no credentials
        // problem and no analytics event.
        if (!eventProperties.isEmpty()) {
            EventsManager.instance.trackEvent(new AnalyticsEvent("m_account_authenticated", eventProperties));
        }
    }

    /**
     * Result of parseWrongCredentialsError: the failure reason, which can be null in the nimbus
     * case, and the authentication type reported in analytics.
     */
    public static final class AuthFailure {
        public final String reason;
        public final String authType;

        public AuthFailure(String reason, String authType) {
            this.reason = reason;
            this.authType = authType;
        }
    }

    /**
     * Parses wrong-credentials errors from service responses.
     *
     * Supports the jsonRPC style error returned when the jwt_validation
     * authentication fails because the device is not registered. In this case,
     * the code is possibly nested inside data and the value is DEVICE_NOT_FOUND,
     * which should be reported with authType jwt_validation.
     *
     * @param errorResponse The error object taken from a service json response.
     * @param jwtEnalbed Whether jwtMechs are enabled or not. This function
     * assumes DEVICE_NOT_FOUND must only be accounted if jwtMechs are enabled.
     * @return the AuthFailure of an eventual parsed wrong-credentials error.
     */
    public static AuthFailure parseWrongCredentialsError(JSONObject errorResponse, boolean jwtEnalbed) {
        // Walks the chain of nested "data" objects from the outermost level inward and tests each
        // level's code. It stops at the first level without a "code" key, or when "data" is
        // missing or not an object. For {"code":7,"data":{"code":1003}} with JWT enabled, level
        // one matches nothing and level two returns DEVICE_REMOVED.
        while (errorResponse != null) {
            if (!errorResponse.has(JKEY_CODE)) {
                break;
            }

            int code = errorResponse.optInt(JKEY_CODE);
            // Tested before the JWT codes and regardless of jwtEnalbed, so this code always yields
            // a nimbus_token_validation failure; the reason prefers data.reason over the level's
            // own reason, else null.
            if (code == 32004) {
                JSONObject errorResponseData = errorResponse.optJSONObject(JKEY_DATA);
                String reason;
                if (errorResponseData != null && errorResponseData.has(JKEY_REASON)) {
                    reason = errorResponseData.optString(JKEY_REASON);
                } else if (errorResponse.has(JKEY_REASON)) {
                    reason = errorResponse.optString(JKEY_REASON);
                } else {
                    reason = null;
                }
                return new AuthFailure(reason, "nimbus_token_validation");
            }

            if (jwtEnalbed &&
                    (code == DEVICE_REMOVED_ERROR_CODE_JWT || code == DEVICE_NOT_FOUND_ERROR_CODE)) {
                return new AuthFailure(REASON_DEVICE_REMOVED, "jwt_validation");
            }

            errorResponse = errorResponse.optJSONObject(JKEY_DATA);
        }
        return null;
    }

    private void putWrongCredentialsFields(Map<String, String> eventProperties, String authType, String reason,
                                           String subReason, Integer errorCode, int httpStatus,
                                           String server, String method) {
        // Fills the caller's map in place; the constructor decides from whether the map is empty
        // if the event is sent.
        eventProperties.put("authentication_type", authType);
        eventProperties.put("authentication_status", "wrong_credentials");
        eventProperties.put("authentication_fail_reason", reason);
        if (subReason != null) {
            eventProperties.put("authentication_fail_subreason", subReason);
        }
        // -101 is getErrorCodeFromJsonRPC's marker for no code, and then the HTTP status is
        // reported instead: code -101 with status 401 gives "401", while code 1003 gives "1003".
        boolean isOurError = errorCode != null && errorCode != -101;
        eventProperties.put("authentication_fail_code", String.valueOf(isOurError ? errorCode : httpStatus));

        if (server != null && !server.isEmpty()) {
            eventProperties.put("server", server);
        }
        if (method != null && !method.isEmpty()) {
            eventProperties.put("method", method);
        }
        BDUtils.logDebugError("EVENTBUS", "BDCloudCommResponse posted an Invalid Credentials event with " +
                "reason: `" + reason + "` and subReason: `" + subReason + "` and errorCode: `" + errorCode +
                "` and httpStatus: `" + httpStatus + "`");
    }

    /**
     * A nested data.code wins over the outer code: {"code":5,"data":{"code":1003}} gives 1003, and
     * {"code":5,"data":{}} gives 5. A missing error object, or a code of 0 (optInt's default when
     * the key is absent or not numeric), maps to -101.
     */
    public int getErrorCodeFromJsonRPC() {
        JSONObject errorResponse = getErrorResponse();
        if(errorResponse == null) {
            return -101;
        }

        int code = errorResponse.optInt(JKEY_CODE);
        JSONObject dataErrorResponse = errorResponse.optJSONObject(JKEY_DATA);
        if(dataErrorResponse == null) {
            return (code==0 ? -101 : code);
        }
        if(dataErrorResponse.has(JKEY_CODE)) {
            code = dataErrorResponse.optInt(JKEY_CODE);
        }
        return (code==0 ? -101 : code);
    }

    /**
     * When a "data" object exists, its message replaces the outer one even if empty:
     * {"message":"a","data":{}} gives "msg_response_null", not "a". Each missing case has its own
     * marker string, so the analytics sub-reason shows which level lacked a message.
     */
    public String getErrorMessageFromJsonRPC() {
        JSONObject errorResponse = getErrorResponse();
        if(errorResponse == null) {
            return "error_response_null";
        }
        String errorMessage = errorResponse.optString(JKEY_MESSAGE);
        JSONObject dataErrorResponse = errorResponse.optJSONObject(JKEY_DATA);
        if(dataErrorResponse == null) {
            return (errorMessage.isEmpty() ? "data+msg_response_null" : errorMessage);
        }
        errorMessage = dataErrorResponse.optString(JKEY_MESSAGE);
        return (errorMessage.isEmpty() ? "msg_response_null" : errorMessage);
    }


    /**
     * Returns the error json response. If the json does not have an error object, this method returns null.
     * @return error - the error response. Null is there is no error in the response.
     */
    public JSONObject getErrorResponse(){
        // Returns null for a null body, a body that is not a JSON object, or one without an
        // "error" key. Otherwise it returns the "error" object itself.
        if(mJsonResponse == null) return null;
        JSONObject json = null;
        try {
            json = new JSONObject(mJsonResponse);
            if (json.has("error"))
                return json.getJSONObject("error");
            else
                return null;
        } catch (JSONException exception) {
            // Reached when the body parsed but "error" is not an object. A new wrapper
            // {"error":"<value>"} is returned rather than the value itself, and on it the code
            // helper gives -101 and the message helper gives "data+msg_response_null". If the body
            // was not JSON at all, json is still null and null is returned.
            if (json != null) {
                try {
                    return new JSONObject().put("error", json.getString("error"));
                }
                catch (JSONException e){
                    BDUtils.logDebugError(tag, JSONException + android.util.Log.getStackTraceString(e));
                }
            }
            BDUtils.logDebugError(tag, "JSONException for json: "+mJsonResponse+" error: "+exception);
            return null;
        }
    }

    public int getHttpResponseCode(){
        return mHttpResultCode;
    }

    /**
     * Null for a null body or anything that is not a top-level JSON array, with the stack trace
     * logged.
     */
    public JSONArray getJSONArrayResponse(){
        if(mJsonResponse == null) return null;
        try {
            return new JSONArray(mJsonResponse);
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, JSONException + android.util.Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Returns the whole top-level object, including any "error" member; null when the body is null
     * or not a JSON object.
     */
    public JSONObject getJsonRpcResponse(){
        if(mJsonResponse == null) return null;
        try {
            return new JSONObject(mJsonResponse);
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, JSONException + android.util.Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Returns the response as plain string. Never returns JSON string.
     * @return The plain string response. Returns null if the response is a JSON object or array or the response is empty.
     */
    public String getPlainStringBody() {
        if (mJsonResponse == null) {
            return null;
        }
        // Whitespace is removed before the first-character test, so "  [1] " counts as JSON and
        // gives null, while any other text, even "error", comes back trimmed.
        String trimmedResponse = mJsonResponse.trim();
        if (trimmedResponse.isEmpty()) {
            return null;
        }
        char parsedCharFromResponse = trimmedResponse.charAt(0);
        if (parsedCharFromResponse == '{' || parsedCharFromResponse == '[') {
            return null;
        }
        return trimmedResponse;
    }

    public String getPlainTextResponse() {
        // Unlike the other getters, returns the stored body untouched, JSON or not.
        return mJsonResponse;
    }

    public JSONArray getResultListResponse(){
        if(mJsonResponse == null) return null;
        try {
            JSONObject jsonObject = new JSONObject(mJsonResponse);
            // Null either on parse failure or when "result" is absent or not an array.
            return jsonObject.optJSONArray("result");
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, JSONException + android.util.Log.getStackTraceString(e));
            return null;
        }
    }

    public JSONObject getResultResponse(){
        if(mJsonResponse == null) return null;
        try {
            JSONObject json = new JSONObject(mJsonResponse);
            // Same as the list variant but for a "result" object; the log line carries the full
            // body instead of a stack trace.
            return json.optJSONObject("result");
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, "JSONException for json: "+mJsonResponse+" error: "+e);
            return null;
        }
    }


}
