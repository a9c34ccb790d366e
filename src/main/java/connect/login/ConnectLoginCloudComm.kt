/*
 * Talks to the cloud's JSON-RPC connect services to log a device and user in and out. Each reply
 * becomes a CloudAnswer, a bare Int code or a Pair, and returned tokens, the device id and user
 * details are stored through ConnectLoginSettings.getInstance(). init must run first, because it fills the shared
 * appContext, partnerId and appId that almost every request reads; methods that need appId give up
 * with a local negative code when it is missing. A typical order is checkBootstrap or a
 * Google/external login to get a token, createPermanentToken to exchange it, connectApp to
 * register the device, then getUserInfo, which also runs fetchProfiles and fetchActiveProfileType.
 * Every request uses a fresh BdCloudComm, pointed at serverName only when that is set.
 */
package connect.login

import android.accounts.Account
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import app.belrero.CloudCommUtils
import app.belrero.JwtLoginManager
import app.settings.AppSettings
import session.ConnectSession
import com.google.android.gms.auth.GoogleAuthUtil
import cloud.sydalor.CloudResponse
import com.bd.android.connect.subscriptions.SubscriptionService
import com.bd.android.shared.BDUtils
import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.velroro.BdCloudCommResponse
import com.bd.android.shared.velroro.BelreroFileUploader
import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.gson.Gson
import java.io.IOException
import java.util.Locale
import profiles.UserProfile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import resources.StringRes

/**
 * The object keeps a Context in appContext, which lint reports as a static field leak; the
 * annotation turns that check off for the whole object.
 */
@SuppressLint("StaticFieldLeak")
object ConnectLoginCloudComm {

    /**
     * code holds an HTTP status, a JSON-RPC error code or a negative local code; isSuccess counts
     * only a 2xx code with a null error as success. JvmOverloads lets Java callers pass just the
     * code.
     */
    data class CloudAnswer @JvmOverloads constructor(
        val code: Int,
        val error: String? = null,
        val subReason: String? = null,
    )

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    private var appContext: Context? = null
    /**
     * Sent as partner_id by createPermanentToken and externalLogin; org.json's put with a null
     * value leaves the key out of the payload.
     */
    private var partnerId: String? = null
    /**
     * Nearly every request checks this first and builds its headers from it through
     * ApiHeaders.create; a null here makes those methods return without any network call.
     */
    private var appId: String? = null
    private var senderId: String? = null
    /**
     * When non-null, each request's BdCloudComm is pointed at this server; getServiceUrl falls
     * back to AppSettings.serverUrl when it is null.
     */
    private var serverName: String? = null
    private var connecting = false
    /**
     * Counts consecutive IOException retries in getGoogleToken and is shared across calls; it goes
     * back to 0 when a token is obtained or when the retry limit is reached.
     */
    private var googleRetryCount = 0
    /**
     * Result object of the latest checkBootstrap reply that had one; checkBootstrap clears it
     * before sending, so a failed call leaves null here.
     */
    private var lastResponse: JSONObject? = null

    // ---------------------------------------------------------------------
    // Public init / accessors
    // ---------------------------------------------------------------------

    @JvmStatic
    fun init(context: Context, partnerId: String, appId: String, senderId: String) {
        // Only stores the references and validates nothing; a null appId check happens later, in
        // each request.
        appContext = context
        this.partnerId = partnerId
        this.appId = appId
        this.senderId = senderId
    }

    fun getLastResponse(): JSONObject? = lastResponse

    /**
     * True for 200 through 299: 204 passes, while 199 and 300 fail.
     */
    @JvmStatic
    fun isSuccessCode(code: Int): Boolean = code in 200 until 300

    /**
     * A 2xx code with an error message set still counts as a failure.
     */
    @JvmStatic
    fun isSuccessAnswer(answer: CloudAnswer): Boolean = isSuccessCode(answer.code) && answer.error == null

    /**
     * The same rule, applied to the results JwtLoginManager returns.
     */
    @JvmStatic
    fun isSuccessResult(result: CloudResponse): Boolean = isSuccessCode(result.status) && result.error == null

    // ---------------------------------------------------------------------
    // Coroutine-backed public API
    // ---------------------------------------------------------------------

    @JvmStatic
    suspend fun logout(): CloudAnswer {
        // ApiHeaders.create may return null; either that or a null appId ends the call with -155
        // before any request is made.
        val headers = appId?.let { ApiHeaders.create(it) } ?: return CloudAnswer(-155, "App id is null")
        val comm = BdCloudComm()
        serverName?.let { comm.setServerName(it) }
        // The logout call carries no params; the headers alone identify the caller.
        val response = comm.request("connect/login", "logout", null, headers)
        if (response != null) {
            val code = response.httpResponseCode
            if (code != 200) {
                return CloudAnswer(code, "Http error code: $code")
            }
            val obResult = response.resultResponse
            if (obResult == null) {
                return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
            }
            // Only a status of "ok", in any letter case, counts as success; any other status, like
            // a null response, falls through to the -155 answer below.
            if (obResult.optString("status").equals("ok", ignoreCase = true)) {
                return CloudAnswer(200)
            }
        }
        return CloudAnswer(-155, "Error during logout")
    }

    suspend fun revokeTokens(): CloudAnswer {
        // Delegates to JwtLoginManager and only converts its result; the error message may be null
        // on failure.
        val result = JwtLoginManager.revokeTokens()
        if (isSuccessResult(result)) {
            return CloudAnswer(200)
        }
        return CloudAnswer(result.status, result.error?.message)
    }

    @JvmStatic
    suspend fun createPermanentToken(
        userTokenTemp: String,
        redirectUrl: String?,
        verifier: String?,
        loginType: String?,
    ): CloudAnswer {
        val comm = BdCloudComm()
        serverName?.let { comm.setServerName(it) }

        val ob = JSONObject()
        try {
            ob.put("partner_user_token", userTokenTemp)
            // partner_id comes from init; if it was never set, put drops the key.
            ob.put("partner_id", partnerId)
            // putOpt skips a null appId instead of failing.
            ob.putOpt("app_id", appId)
            if (redirectUrl != null) {
                ob.put("redirect_url", redirectUrl)
            }
            if (verifier != null) {
                ob.put("verifier", verifier)
            }
            // type is sent only when loginType is neither null nor empty.
            if (loginType.isNotNullOrEmpty()) {
                ob.put("type", loginType)
            }
        } catch (e: JSONException) {
            return CloudAnswer(-162, "Error during creating parameters for permanent token")
        }
        // Sent without headers; the temporary token travels in the params, so this works before
        // any permanent token exists.
        val response = comm.request("connect/login", "connect", ob, null)
            ?: return CloudAnswer(-152, "Error during getting permanent token")
        val code = response.httpResponseCode
        if (code != 200) {
            return CloudAnswer(code, "Http error code: $code")
        }
        val obResult = response.resultResponse
        if (obResult == null) {
            return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
        }
        // optString returns an empty string for a missing key, so the emptiness check covers an
        // absent user_token too.
        val permanentToken = obResult.optString("user_token")
        if (permanentToken.isNotEmpty()) {
            // The stored user token is replaced, and success is reported only after the store
            // call.
            ConnectLoginSettings.getInstance().setUserToken(permanentToken)
            return CloudAnswer(200)
        }
        return CloudAnswer(-101, "Permanent user token is null")
    }

    @JvmStatic
    suspend fun getGoogleToken(gAccount: Account, isV2Login: Boolean): Pair<Int, Any?> {
        return try {
            val b = Bundle()
            // Passed to GoogleTokenProvider.fetchToken together with the account and scope.
            b.putBoolean("suppressProgressScreen", true)
            // Without a context from init, the call returns -4000 before any token is requested.
            val context = appContext ?: return Pair(-4000, null)
            // The scope string requests the OAuth2 profile and email scopes.
            val token = GoogleAuthUtil.getToken(context, gAccount, "oauth2:profile email", b)
                ?: return Pair(-4000, null)
            googleRetryCount = 0
            if (TextUtils.isEmpty(token)) {
                Pair(-4000, null)
            } else if (isV2Login) {
                // V2 login hands the token back to the caller; no external login request is made.
                Pair(200, token)
            } else {
                // Outside the V2 flow, the Google token is exchanged through externalLogin with
                // authenticator "google", and that Pair is returned as is.
                externalLogin(token, "google")
            }
        } catch (e: GooglePlayServicesAvailabilityException) {
            // The exception itself goes back in the Pair so the caller can act on it;
            // UserRecoverableAuthException, for example, carries the intent that lets the user
            // resolve the problem.
            Pair(-4007, e)
        } catch (e: UserRecoverableAuthException) {
            Pair(-4007, e)
        } catch (e: GoogleAuthException) {
            Pair(-4007, e)
        } catch (e: IOException) {
            // An IOException whose message is exactly "NetworkError" returns -102 at once, without
            // a retry.
            if (e.message != null && e.message == "NetworkError") {
                Pair(-102, null)
            } else if (googleRetryCount >= 5) {
                googleRetryCount = 0
                Pair(-4003, null)
            } else {
                googleRetryCount++
                getGoogleToken(gAccount, isV2Login)
            }
        }
    }

    @JvmStatic
    suspend fun externalLogin(token: String, authenticator: String): Pair<Int, String?> {
        val comm = BdCloudComm()
        // Uses the login server from a string resource rather than serverName; a missing context
        // returns -101.
        val loginServer = appContext?.getString(StringRes.loginServer) ?: return Pair(-101, null)
        comm.setServerName(loginServer)

        val ob = JSONObject()
        try {
            ob.put("ext_src", authenticator)
            ob.put("token", token)
            ob.put("partner_id", partnerId)
            ob.put("redirect_url", "native://$appId")
        } catch (e: JSONException) {
        }
        // This two-argument request form sends no headers; a null response gives -154.
        val response = comm.request("user/external_login", ob) ?: return Pair(-154, null)
        val code = response.httpResponseCode
        // The error body is read in preference to the regular JSON-RPC body, and both are checked
        // for the same status field.
        val obResponse = response.errorResponse ?: response.jsonRpcResponse
        if (obResponse != null) {
            val status = obResponse.optString("status")
            if (status.equals("ok", ignoreCase = true)) {
                val userToken = obResponse.optString("user_token")
                // An "ok" status with an empty user_token still returns 200, with null as the
                // token.
                return Pair(200, if (userToken.isNotEmpty()) userToken else null)
            }
            if (status.equals("error", ignoreCase = true)) {
                // optInt yields 0 when code is absent, which feeds the fallback below.
                val errCode = obResponse.optInt("code")
                val type = obResponse.optString("type")
                // Each of the four known error types maps to its own fixed negative code, whatever
                // code value came with it.
                if (type.equals("InvalidParametersError", ignoreCase = true)) {
                    return Pair(-4001, null)
                }
                if (type.equals("token_problem", ignoreCase = true)) {
                    return Pair(-4002, null)
                }
                if (type.equals("SocialNetworkEmailError", ignoreCase = true)) {
                    return Pair(-4008, null)
                }
                if (type.equals("ExternalAuthorizationError", ignoreCase = true)) {
                    return Pair(-4009, null)
                }
                // Unknown error: use the cloud code, 4010 for a typed error without code, else the http code
                val errResult = if (errCode == 0 && TextUtils.isEmpty(type)) {
                    code
                } else if (errCode == 0) {
                    4010
                } else {
                    errCode
                }
                return Pair(errResult, null)
            }
        }
        // Reached when there is no body, or when the status is neither "ok" nor "error"; the raw
        // HTTP code is returned.
        return Pair(code, null)
    }

    @JvmStatic
    suspend fun connectApp(bootstrapToken: String?): CloudAnswer {
        // NotSent carries the answer sendConnectAppRequest prepared when the request could not be
        // built; no network call was made in that case.
        when (val result = sendConnectAppRequest(bootstrapToken)) {
            is ConnectResult.NotSent -> return result.answer
            is ConnectResult.Sent -> {
                val response = result.response
                if (response == null) {
                    // A Sent result with a null response means the request went out but got
                    // nothing usable back.
                    return CloudAnswer(-165, "Error during connecting app")
                } else {
                    val code = response.httpResponseCode
                    if (code != 200) {
                        return CloudAnswer(code, "Http error code: $code")
                    }
                    val obResponse = response.resultResponse
                    if (obResponse == null) {
                        val errCode = response.errorCodeFromJsonRPC
                        val errMsg = response.errorMessageFromJsonRPC
                        return CloudAnswer(errCode, errMsg)
                    } else {
                        // Success requires a non-empty device_id in the result.
                        val device_id = obResponse.optString("device_id")
                        if (device_id.isNotEmpty()) {
                            // The device id is stored first, then the same API headers become
                            // BelreroFileUploader's connect source, or an empty object if
                            // ApiHeaders.create returns null.
                            ConnectLoginSettings.getInstance().setDeviceId(device_id)
                            val connectSource = appId?.let { ApiHeaders.create(it) } ?: JSONObject()
                            BelreroFileUploader.setConnectSource(connectSource)
                            return CloudAnswer(200)
                        }
                    }
                }
            }
        }
        // Also reached when the result has no device_id.
        return CloudAnswer(-165, "Error during connecting app")
    }

    @JvmStatic
    suspend fun refreshDeviceRegistration(): CloudAnswer {
        // Sends the same connect_app request without a bootstrap token, but it stores nothing and
        // only checks the returned device id.
        when (val result = sendConnectAppRequest(null)) {
            is ConnectResult.NotSent -> return result.answer
            is ConnectResult.Sent -> {
                val response = result.response
                if (response == null) {
                    return CloudAnswer(-165, "Error during refreshing device registration")
                } else {
                    val code = response.httpResponseCode
                    if (code != 200) {
                        return CloudAnswer(code, "Http error code: $code")
                    }
                    val obResponse = response.resultResponse
                    if (obResponse == null) {
                        return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
                    }
                    val deviceId = obResponse.optString("device_id")
                    // An empty device id, or one that differs from SaveInfoBuilders.deviceId(), is
                    // logged and answered with -108.
                    if (deviceId.isEmpty() || deviceId != ConnectSessionState.deviceId()) {
                        BDUtils.logDebugError("ConnectLoginCloudComm", "Unexpected device id while refreshing device registration")
                        return CloudAnswer(-108, "Unexpected device id while refreshing device registration")
                    }
                    return CloudAnswer(200)
                }
            }
        }
    }

    @JvmStatic
    suspend fun switchContext(contextId: String): CloudAnswer {
        val comm = BdCloudComm()
        serverName?.let { comm.setServerName(it) }

        val ob = JSONObject()
        // A null appId or null headers returns -4004 before the request is sent.
        val headers = appId?.let { ApiHeaders.create(it) } ?: return CloudAnswer(-4004, "App id is null")
        ob.put("context_id", contextId)
        val response = comm.request("connect/login", "switch_context", ob, headers) ?: return CloudAnswer(-151, "Error during getting new token for switch context")
        val code = response.httpResponseCode
        if (code != 200) {
            return CloudAnswer(code, "Http error code: $code")
        }
        val obResult = response.resultResponse
        if (obResult == null) {
            val errCode = response.errorCodeFromJsonRPC
            val errMessage = response.errorMessageFromJsonRPC
            return CloudAnswer(errCode, errMessage)
        }
        // A non-empty new user_token replaces the stored one; an empty or missing token gives
        // -151.
        val tokenNew = obResult.optString("user_token")
        if (tokenNew.isNotEmpty()) {
            ConnectLoginSettings.getInstance().setUserToken(tokenNew)
            return CloudAnswer(200)
        }
        return CloudAnswer(-151, "Error during getting new token for switch context")
    }

    /**
     * A logged-in session with no stored e-mail asks for the user info again, which stores it.
     */
    @JvmStatic
    suspend fun checkUserMail(): CloudAnswer = getUserInfo()

    @JvmStatic
    suspend fun fetchProfiles(): Int {
        val headers = appId?.let { ApiHeaders.create(it) } ?: return -4004
        val comm = BdCloudComm()
        serverName?.let { comm.setServerName(it) }
        val response = comm.request("connect/user_info", "profiles_list", null, headers) ?: return -166
        val code = response.httpResponseCode
        if (code != 200) {
            return code
        }
        val obResult = response.resultResponse
        if (obResult == null) {
            return response.errorCodeFromJsonRPC
        }
        val jProfiles = obResult.optJSONArray("profiles") ?: return -166
        // Gson maps the profiles array onto UserProfile objects.
        val profiles = Gson().fromJson(jProfiles.toString(), Array<UserProfile>::class.java)
        // The first profile with isActive set is chosen, and only its id is stored; no active
        // profile gives -166.
        val theProfile = findActiveProfile(profiles) ?: return -166
        ConnectLoginSettings.getInstance().setProfileCode(theProfile.id)
        BDUtils.logDebugInfo("UserProfile", theProfile.toString())
        return 200
    }

    @JvmStatic
    suspend fun fetchActiveProfileType(): Int {
        val headers = appId?.let { ApiHeaders.create(it) } ?: return -4004
        val comm = BdCloudComm()
        serverName?.let { comm.setServerName(it) }
        val response = comm.request("connect/user_info", "profile_get_active", null, headers) ?: return -166
        val code = response.httpResponseCode
        if (code != 200) {
            return code
        }
        val resultResponse = response.resultResponse
        if (resultResponse == null) {
            return response.errorCodeFromJsonRPC
        }

        // A missing profile_type gives null, which is still passed to setProfileType.
        val profileType = resultResponse.optString("profile_type", null)
        ConnectLoginSettings.getInstance().setProfileType(profileType)
        BDUtils.logDebugInfo("ConnectLoginCloudComm", "ProfileType is: $profileType")
        return 200
    }

    @JvmStatic
    suspend fun getUserInfo(includeContextSubscriptions: Boolean = false): CloudAnswer {
        // This local copy shadows the appId field, so it is non-null for the rest of the method.
        val appId = appId ?: return CloudAnswer(-4004, "App id is null")
        val headers = ApiHeaders.create(appId) ?: return CloudAnswer(-4004, "App id is null")
        val comm = BdCloudComm()
        serverName?.let { comm.setServerName(it) }
        // Context subscriptions are only included when asked for explicitly
        val params = if (includeContextSubscriptions) JSONObject().apply {
            put("include_context_subscriptions", true)
        } else null
        val response = comm.request("connect/user_info", "getInfo", params, headers) ?: return CloudAnswer(-161, "Error during getting user info")
        val code = response.httpResponseCode
        if (code != 200) {
            return CloudAnswer(code, "Http error code: $code")
        }
        val resultResponse = response.resultResponse
        if (resultResponse == null) {
            return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
        }
        // The whole result is stored as raw JSON first, then the single fields below are extracted
        // from it.
        ConnectLoginSettings.getInstance().setUserInfo(resultResponse.toString())
        ConnectLoginSettings.getInstance().saveUserInfo()

        //fingerprint
        val fingerprint = resultResponse.optString("fingerprint", null)
        ConnectLoginSettings.getInstance().setFingerprint(fingerprint)

        val email = resultResponse.optString("email")
        ConnectLoginSettings.getInstance().setEmail(email)

        //full name
        val firstName = resultResponse.optString("firstname")
        val lastName = resultResponse.optString("lastname")
        // Firstname "A" with an empty lastname gives "A"; lastname "B" gives "A B".
        val fullName = if (TextUtils.isEmpty(lastName)) firstName else "$firstName $lastName"
        ConnectLoginSettings.getInstance().setFullName(fullName)

        val userType = resultResponse.optString("type", null)
        ConnectLoginSettings.getInstance().setUserType(userType)

        //external id
        val ext_id2 = resultResponse.optString("ext_id2", null)
        ConnectLoginSettings.getInstance().setExtId(ext_id2)

        // optInt gives 0 when organization_level is absent.
        val organizationLevel = resultResponse.optInt("organization_level")
        ConnectLoginSettings.getInstance().setOrganizationLevel(organizationLevel)
        val organizationName = resultResponse.optString("organization_name", null)
        ConnectLoginSettings.getInstance().setOrganizationName(organizationName)
        val organizationLogo = resultResponse.optString("organization_logo", null)
        ConnectLoginSettings.getInstance().setOrganizationLogo(organizationLogo)
        val providerId = resultResponse.optString("provider_id", null)
        ConnectLoginSettings.getInstance().setProviderId(providerId)

        // fetch profiles
        fetchProfiles()
        // fetch active profile type
        fetchActiveProfileType()

        // A missing traits array stores null.
        val jTraits = resultResponse.optJSONArray("traits")
        ConnectLoginSettings.getInstance().setTraits(jTraits?.toString())

        val userStatus = resultResponse.optString("user_status", null)
        ConnectLoginSettings.getInstance().setUserStatus(userStatus)
        val jGroups = resultResponse.optJSONArray("groups")
        // Both ids are empty strings when absent; saveGroups relies on that for its checks.
        val currentContextId = resultResponse.optString("current_context_id")
        val primaryContextId = resultResponse.optString("primary_context_id")
        ConnectLoginSettings.getInstance().setCurrentContextId(currentContextId)
        // saveGroups also uses the two ids to mark the current group and to add a missing primary
        // one.
        saveGroups(jGroups, currentContextId, primaryContextId)

        // These helpers write only the values present in the reply and leave other stored values
        // untouched.
        applyNewsletter(resultResponse)
        applyCommercialContact(resultResponse)
        applyCustomerContact(resultResponse)
        saveTelemetryMetadata(resultResponse.optJSONObject("telemetry_metadata"))
        // Returns 200 even when the profile fetches above failed, since their codes are not
        // checked.
        return CloudAnswer(200)
    }

    @JvmStatic
    suspend fun checkBootstrap(bootstrapToken: String): CloudAnswer {
        // The default answer, kept when the request returns null.
        var ret = CloudAnswer(-150, "Error during checking bootstrap")
        lastResponse = null
        // appId is required here because the returned app ids are compared against it.
        appId ?: return CloudAnswer(-4004, "Missing app id")

        connecting = false
        val comm = BdCloudComm()
        serverName?.let { comm.setServerName(it) }
        val ob = JSONObject()
        try {
            // putOpt with a non-null string only throws JSONException for an invalid key.
            ob.putOpt("bootstrap_token", bootstrapToken)
        } catch (e: JSONException) {
            return CloudAnswer(-164, "Bootstrap token is null")
        }

        // Sent without headers, since the bootstrap token in the params identifies the request.
        val response = comm.request("connect/app_bootstrap", "retrieve", ob, null)
        response ?: return ret
        val code = response.httpResponseCode
        if (code == 200) {
            val resultResponse = response.resultResponse
            if (resultResponse != null) {
                lastResponse = resultResponse
                val userToken = resultResponse.optString("user_token")
                // With no user token, the bootstrap token is stored for later and the answer is
                // 32004.
                if (userToken.isEmpty()) {
                    ConnectLoginSettings.getInstance().setBootstrapToken(bootstrapToken)
                    ret = CloudAnswer(32004, "User token is null")
                } else {
                    // Service id/activity id already set are not overridden
                    if (!ConnectSession.hasServiceId()) {
                        ConnectSession.setServiceId(resultResponse.optString("service_id"))
                        ConnectSession.setActivityId(resultResponse.optString("activity_id", ""))
                    }
                    var bootstrapAppId: String? = null
                    // Format "1.0" has one app_id, while "2.0" lists apps; any other version
                    // leaves bootstrapAppId null and ends with -4005.
                    val formatVersion = resultResponse.optString("format_version", "1.0")
                    if (formatVersion == "1.0") {
                        bootstrapAppId = resultResponse.optString("app_id", null)
                    } else if (formatVersion == "2.0") {
                        val jApps = resultResponse.optJSONArray("apps")
                        jApps?.let {
                            for (i in 0 until it.length()) {
                                try {
                                    // The loop stops at the first entry matching appId; with no
                                    // match, bootstrapAppId holds the last entry's id, which fails
                                    // the check below. Entries that are not objects are skipped.
                                    bootstrapAppId = it.getJSONObject(i).optString("app_id", null)
                                    if (bootstrapAppId != null && bootstrapAppId == appId) break
                                } catch (e: JSONException) {
                                }
                            }
                        }
                    }
                    // The bootstrap user token is stored only when the returned app id equals
                    // ours.
                    if (bootstrapAppId != null && bootstrapAppId == appId) {
                        ConnectLoginSettings.getInstance().setBootstrapUserToken(userToken)
                        ret = CloudAnswer(200)
                    } else {
                        ret = CloudAnswer(-4005, "Incorrect app id")
                    }
                }
            } else {
                ret = CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
            }
        } else {
            ret = CloudAnswer(code, "Http error code: $code")
        }

        return ret
    }

    @JvmStatic
    suspend fun removeDeviceFromSubscriptions() {
        // A null appId or null headers ends the method silently; it reports nothing to the caller.
        val headers = appId?.let { ApiHeaders.create(it) } ?: return
        val appIdsSet = SubscriptionService.getInstance().appIds
        val comm = BdCloudComm()
        serverName?.let { comm.setServerName(it) }
        val connectDestination = JSONObject()
        val obUpdate = JSONObject()
        try {
            // headers["device_id"] is JSONObject.get, which throws JSONException when the key is
            // missing and ends the method.
            connectDestination.put("device_id", headers["device_id"])
        } catch (e: JSONException) {
            return
        }

        for (id in appIdsSet) {
            if (TextUtils.isEmpty(id)) continue
            try {
                // The same two objects are reused on every pass, with app_id overwritten for each
                // subscription app id.
                connectDestination.put("app_id", id)
                obUpdate.put("connect_destination", connectDestination)
            } catch (e: JSONException) {
                continue
            }
            // One request is sent per app id; outcomes are only logged, and failures neither stop
            // the loop nor get reported.
            val response = comm.request("connect/subscription", "remove_device", obUpdate, headers)
            if (response != null && response.httpResponseCode == 200) {
                val rez = response.resultResponse
                if (rez != null) {
                    // Int.MIN_VALUE as the fallback keeps a missing status apart from the success
                    // value 0.
                    val status = rez.optInt("status", Int.MIN_VALUE)
                    if (status == 0) {
                        BDUtils.logDebugInfo("ConnectLoginCloudComm", "Device removed from subscriptions")
                    }
                }
            }
        }
    }

    @JvmStatic
    suspend fun reportAppState(isLogin: Boolean): CloudAnswer {
        val ret: CloudAnswer
        val comm = BdCloudComm()
        serverName?.let { comm.setServerName(it) }

        val ob = JSONObject()
        val headers = appId?.let { ApiHeaders.create(it) } ?: return CloudAnswer(-4004, "App id is null")
        try {
            ob.put("app_id", appId)
            // The installed version name is read through appContext.
            ob.put("installed_version", BDUtils.getRunningAppVersionName(appContext!!))
            ob.put("result", "OK")
            ob.put("state", if (isLogin) 1 else 0)
        } catch (e: JSONException) {
        }
        val response = comm.request("connect/app_mgmt", "report_app_state", ob, headers)
        if (response != null) {
            val code = response.httpResponseCode
            if (code == 200) {
                val obResult = response.resultResponse
                if (obResult == null) {
                    ret = CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
                } else {
                    val result = obResult.optString("status")
                    // Unlike logout, this compares the status with exact case, so "OK" fails.
                    if (TextUtils.equals(result, "ok")) {
                        ret = CloudAnswer(200)
                    } else {
                        ret = CloudAnswer(-151, "Error during reporting app state")
                    }
                }
            } else {
                ret = CloudAnswer(code, "Http error code: $code")
            }
        } else {
            ret = CloudAnswer(-151, "Error during reporting app state")
        }

        return ret
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private sealed class ConnectResult {
        /**
         * NotSent holds a local failure answer; Sent holds whatever the request returned, which
         * may be null.
         */
        data class NotSent(val answer: CloudAnswer) : ConnectResult()
        data class Sent(val response: BdCloudCommResponse?) : ConnectResult()
    }

    /**
     * Shared by connectApp and refreshDeviceRegistration, so both send the same payload and
     * headers.
     */
    private suspend fun sendConnectAppRequest(bootstrapToken: String?): ConnectResult {
        val appId = appId ?: return ConnectResult.NotSent(CloudAnswer(-4004, "App id is null"))
        val headers = ApiHeaders.create(appId) ?: return ConnectResult.NotSent(CloudAnswer(-4004, "App id is null"))
        val comm = BdCloudComm()
        serverName?.let { comm.setServerName(it) }

        // buildDeviceInfo returns a {"device": {...}} wrapper, and the fields below are added next
        // to "device" at the top level.
        val ob = buildDeviceInfo()
            ?: return ConnectResult.NotSent(CloudAnswer(-4001, "Device info is null"))
        try {
            ob.put("app_id", appId)
            // The API headers go both into the params as connect_source and out as request
            // headers.
            ob.put("connect_source", headers)
            // bootstrap_token is added only when a token is given, as it is from connectApp.
            bootstrapToken?.let { ob.put("bootstrap_token", it) }
        } catch (e: JSONException) { }
        return ConnectResult.Sent(comm.request("connect/app_mgmt", "connect_app", ob, headers))
    }

    private fun buildDeviceInfo(): JSONObject? {
        val device = JSONObject()
        try {
            // JSONObject.put throws for a non-finite number or a null key, and any such failure
            // lands in the catch below.
            device.put("device_name", ConnectLoginSettings.getInstance().getDeviceName())

            val model = Build.MODEL
            val manufacturer = Build.MANUFACTURER
            // The manufacturer is prefixed unless the model already contains it, case-sensitively:
            // manufacturer "acme" with model "X1" gives "acme X1".
            device.put("device_model", if (model.contains(manufacturer)) model else "$manufacturer $model")

            // All supported ABIs are joined with commas, for example "arm64-v8a,armeabi-v7a".
            device.put("device_os_arch", Build.SUPPORTED_ABIS.joinToString(","))

            val macAdr = JSONArray()
            var mac = BDUtils.getDeviceMacAddress(appContext!!)
            if (!TextUtils.isEmpty(mac)) {
                // Locale.ROOT keeps the uppercasing the same on every device locale.
                mac = mac!!.uppercase(Locale.ROOT)
                macAdr.put(mac)
            }
            // The macs and imeis arrays are only added when they hold a value, so empty arrays are
            // never sent.
            if (macAdr.length() > 0) device.put("macs", macAdr)

            val imeis = JSONArray()
            val imei = BDUtils.getIMEI(appContext!!)
            if (!TextUtils.isEmpty(imei)) {
                imeis.put(imei)
            }
            if (imeis.length() > 0) device.put("imeis", imeis)

            val androidid = BDUtils.getAndroidID(appContext!!)
            if (!TextUtils.isEmpty(androidid)) {
                device.putOpt("androidid", androidid)
            }

            device.putOpt("device_type", BDUtils.getDeviceType(appContext!!))
            device.putOpt("device_os", "android")

            return JSONObject().putOpt("device", device)
        } catch (e: JSONException) {
            BDUtils.logDebugError("ConnectLoginCloudComm", "Error creating device json for connect_app")
            return null
        }
    }

    private fun applyCommercialContact(result: JSONObject) {
        // Only keys present in commercial_contact are written, so an omitted field keeps its
        // earlier stored value.
        val obCommercial = result.optJSONObject("commercial_contact") ?: return
        if (obCommercial.has("website")) {
            ConnectLoginSettings.getInstance().setCommercialWebsite(obCommercial.optString("website", null))
        }
        if (obCommercial.has("phone")) {
            ConnectLoginSettings.getInstance().setCommercialPhone(obCommercial.optString("phone", null))
        }
        if (obCommercial.has("email")) {
            ConnectLoginSettings.getInstance().setCommercialEmail(obCommercial.optString("email", null))
        }
    }

    private fun applyCustomerContact(result: JSONObject) {
        // Only the website field is read from customer_contact.
        val obCustomer = result.optJSONObject("customer_contact") ?: return
        if (obCustomer.has("website")) {
            ConnectLoginSettings.getInstance().setCustomerWebsite(obCustomer.optString("website", null))
        }
    }

    private fun applyNewsletter(result: JSONObject) {
        val obNewsletter = result.optJSONObject("newsletter") ?: return
        // Both the newsletter and viaProduct objects must exist; otherwise nothing is written.
        val viaProduct = obNewsletter.optJSONObject("viaProduct") ?: return
        // Each flag is written only when present; optBoolean falls back to true when the value
        // cannot be read as a boolean.
        if (viaProduct.has("receiveThreatsInsights")) {
            ConnectLoginSettings.getInstance().setReceiveThreatsInsights(viaProduct.optBoolean("receiveThreatsInsights", true))
        }
        if (viaProduct.has("receiveNews")) {
            ConnectLoginSettings.getInstance().setReceiveNews(viaProduct.optBoolean("receiveNews", true))
        }
        if (viaProduct.has("receiveOffers")) {
            ConnectLoginSettings.getInstance().setReceiveOffers(viaProduct.optBoolean("receiveOffers", true))
        }
    }

    private fun saveTelemetryMetadata(telemetryMetadata: JSONObject?) {
        // An absent telemetry_metadata object leaves whatever is stored untouched.
        telemetryMetadata ?: return
        // Stored whole.
        ConnectLoginSettings.getInstance().setTelemetryMetadata(telemetryMetadata.toString())
    }

    private fun saveGroups(jGroups: JSONArray?, currentContextId: String, primaryContextId: String) {
        // A missing groups array clears the stored groups.
        if (jGroups == null) {
            ConnectLoginSettings.getInstance().setGroups(null)
            return
        }
        try {
            var primaryGroupFound = false
            val validGroups = JSONArray()
            val count = jGroups.length()
            for (i in 0 until count) {
                val group = jGroups[i] as JSONObject
                // Invalid groups are dropped; each kept group gets a "current" flag that is true
                // only when its context_id equals currentContextId.
                if (isValidGroup(group)) {
                    val contextId = group.optString("context_id")
                    if (primaryContextId == contextId) {
                        primaryGroupFound = true
                    }
                    group.put("current", contextId == currentContextId)
                    validGroups.put(group)
                }
            }
            // If no valid group has the primary context id, a personal group is added for it.
            // Primary "p" with current "p" and no match adds {context_id "p", current true,
            // group_type "personal", invite_accepted true}.
            if (!primaryGroupFound && primaryContextId.isNotEmpty()) {
                val primaryGroup = JSONObject()
                primaryGroup.put("context_id", primaryContextId)
                primaryGroup.put("current", currentContextId == primaryContextId)
                primaryGroup.put("group_type", "personal")
                primaryGroup.put("invite_accepted", true)
                validGroups.put(primaryGroup)
            }
            ConnectLoginSettings.getInstance().setGroups(validGroups.toString())
        } catch (e: JSONException) {
            // Any JSONException while building the list clears the stored groups instead of saving
            // a partial list.
            ConnectLoginSettings.getInstance().setGroups(null)
        }
    }

    /**
     * invite_accepted must exist and be readable as a boolean, but its value, true or false, is
     * not checked; role, group_type, group_id and group_label must also be non-empty.
     */
    private fun isValidGroup(group: JSONObject): Boolean {
        try {
            group.getBoolean("invite_accepted")
        } catch (e: JSONException) {
            return false
        }
        val role = group.optString("role")
        val groupType = group.optString("group_type")
        val groupId = group.optString("group_id")
        val groupLabel = group.optString("group_label")
        return role.isNotEmpty() && groupType.isNotEmpty() && groupId.isNotEmpty() && groupLabel.isNotEmpty()
    }


    /**
     * Returns the first active profile in array order, and null for an empty array or when no
     * profile is active.
     */
    private fun findActiveProfile(profiles: Array<UserProfile>): UserProfile? {
        for (profile in profiles) {
            if (profile.isActive) return profile
        }
        return null
    }

    /**
     * The base is serverName when set, else AppSettings.serverUrl, and the service path is
     * joined to it by CloudCommUtils.createServiceUrl with false as its third argument.
     */
    fun getServiceUrl(service: String): String {
        val base = serverName ?: AppSettings.serverUrl
        return CloudCommUtils.createServiceUrl(base, service, false)
    }
}
