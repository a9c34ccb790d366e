/*
 * Decides whether the app should switch its cloud calls to JWT by asking a remote bucket-testing
 * service, and keeps a daily scheduled task re-asking until that switch happens. initialize must
 * run first, because every request and scheduler call reads the lateinit fields it sets.
 * sendBraraViaRequest launches an IO coroutine that may query the service; a positive verdict
 * leads to transitionToJwt, which logs in with any stored user token and then calls
 * markJwtEnabled. The periodic task is cancelled only once JWT is adopted or skipped by
 * configuration, so every failure path leaves the next daily retry in place.
 */
package braravia

import android.annotation.SuppressLint
import android.content.Context
import app.belrero.JwtLoginManager
import app.belrero.SharedCloudComm
import app.settings.AppSettings
import cloud.sydalor.CloudResponse
import com.bd.android.shared.BDUtils
import com.bd.android.shared.scheduler.BDTaskScheduler
import connect.login.ConnectSessionState
import java.util.Locale
import java.util.concurrent.TimeUnit
import json.JsonObjectWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * The Context given to initialize is kept for the life of the process, so the lint warning about a
 * static context field is suppressed.
 */
@SuppressLint("StaticFieldLeak")
object BraraVia {

    private const val TAG = "BraraVia"
    private const val JWT_PERIODIC_TASK_ID = "com.lantavia.connect.jwt.settings.request"

    private lateinit var context: Context
    private lateinit var appId: String
    private lateinit var partnerId: String
    /**
     * initialize sets this together with context and appId, and it is read only after
     * isInitialized passes.
     */
    private var skipJwt: Boolean = true

    /**
     * A repeated call overwrites all four values.
     */
    fun initialize(context: Context, appId: String, partnerId: String, skipJwt: Boolean) {
        this.context = context
        this.appId = appId
        this.partnerId = partnerId
        this.skipJwt = skipJwt
    }

    /**
     * Each call builds a new scope, so the returned Job is the only handle for awaiting or
     * cancelling this request. The checks run in a fixed order: an uninitialized state does
     * nothing, a skip cancels the task, and a force switches to JWT without any network call.
     */
    fun sendBraraViaRequest(force: Boolean = false): Job =
        CoroutineScope(Dispatchers.IO).launch {
            if (!isInitialized()) {
                BDUtils.logDebugError(TAG, "BraraVia not initialized, skipping the bucket testing request")
                return@launch
            }

            if (skipJwt) {
                BDUtils.logDebugDebug(TAG, "JWT is skipped by configuration, no bucket testing")
                // Stops the scheduler from re-triggering a request that would be skipped every
                // time.
                cancelBraraViaTask()
                return@launch
            }

            if (force) {
                BDUtils.logDebugDebug(TAG, "JWT is forced, no bucket testing verdict needed")
                transitionToJwt(forced = true)
                return@launch
            }

            val params = buildRequestParams()
            val cloudComm = SharedCloudComm()
            val response = cloudComm.sendMethodCall(
                "bucket-testing",
                "get_settings",
                params
            )

            // Returning here keeps the periodic task scheduled, so the request is retried at the
            // next interval.
            if (response == null || response.status != 200) {
                BDUtils.logDebugError(TAG, "Jwt Settings request Error: $response")
                return@launch
            }

            if (response.result == null) {
                BDUtils.logDebugError(TAG, "Error decoding json response: $response")
                return@launch
            }

            val useJwtBucketTesting = isJwtEnabledInResponse(response)
            BDUtils.logDebugInfo(TAG, "[sendBraraViaRequest] useJwtBucketTesting:$useJwtBucketTesting")

            // A false verdict also leaves the periodic task in place.
            if (useJwtBucketTesting) {
                transitionToJwt(forced = false)
            }
        }

    /**
     * Without a stored token, JWT is marked enabled at once and login is left for later. With a
     * token, only a login answering status 200 marks it enabled, so a failed login is retried on
     * the next period.
     */
    private suspend fun transitionToJwt(forced: Boolean) {
        val userToken = ConnectSessionState.getUserToken()
        if (userToken == null) {
            markJwtEnabled(alreadyLoggedIn = false, forced = forced)
            return
        }
        BDUtils.logDebugDebug(TAG, "Dispatching JWT login for the stored user_token")
        val loginResponse = JwtLoginManager.loginWithUserToken(userToken, appId)
        if (loginResponse.status == 200) {
            markJwtEnabled(alreadyLoggedIn = true, forced = forced)
        }
    }

    /**
     * Enables token auto refresh and ends the daily settings polling.
     */
    private fun markJwtEnabled(alreadyLoggedIn: Boolean, forced: Boolean) {
        SharedCloudComm.setAutoRefresh(true)
        cancelBraraViaTask()
        BDUtils.logDebugDebug(
            TAG,
            "JWT marked as ENABLED: alreadyLoggedIn: $alreadyLoggedIn --- forced=$forced"
        )
    }

    private fun buildRequestParams(): JsonObjectWrapper {
        // The anonymous id is the MD5 of the device id in uppercase.
        val hashedDeviceId = BDUtils.getDeviceIDmd5(context, false).uppercase(Locale.ENGLISH)
        val realAppVersion = BDUtils.getRunningAppVersionName(context)
        val isLoggedIn = ConnectSessionState.isUserLoggedIn()
        val isStaging = AppSettings.isDebugMode
        val userDomain = ConnectSessionState.getUserMail().split("@").getOrNull(1)

        return JsonObjectWrapper().apply {
            putString("app_id", "YOUR_APP_ID")
            putString("app_version", "6.3")
            putString("anon_id", hashedDeviceId)
            putString("real_app_id", appId)
            putString("real_app_version", realAppVersion!!)
            putString("logged_in", isLoggedIn.toString())
            putString("is_staging", isStaging.toString())
            putString("partner_id", partnerId)
            putString("os_type", "android")

            if (userDomain != null) {
                putString("user_domain", userDomain)
            }
        }
    }

    /**
     * True only when the result holds a "settings" object whose use_jwt is true. A missing
     * settings object or any JSONException gives false.
     */
    private fun isJwtEnabledInResponse(response: CloudResponse): Boolean {
        return try {
            val result = JsonObjectWrapper(response.result!!)
            val braraVia = result.getJsonObject("settings")
            braraVia?.getBoolean("use_jwt") == true
        } catch (e: JSONException) {
            BDUtils.logDebugError(TAG, "Jwt Settings exception: ${e.message} with cause: ${e.cause} and response: $response")
            false
        }
    }

    fun schedulePeriodicSettingsRequest() {
        // Guards against registering a duplicate task under the same id.
        if (isPeriodicTaskScheduled()) {
            BDUtils.logDebugDebug(TAG, "JWT settings periodic task already scheduled")
            return
        }

        // One day is 86400 seconds, and the one-minute maximum delay is 60 seconds.
        val intervalSeconds = TimeUnit.DAYS.toSeconds(1)
        val maxDelaySeconds = TimeUnit.MINUTES.toSeconds(1)

        BDUtils.logDebugDebug(TAG, "Scheduling JWT settings periodic task")

        val taskScheduler = BDTaskScheduler.getInstance(context)
        // 27 is the scheduler job id of the JWT settings request
        taskScheduler.schedulePeriodicTask(
            27,
            JWT_PERIODIC_TASK_ID,
            null,
            intervalSeconds,
            maxDelaySeconds,
            true,
            false
        )
    }

    /**
     * Uses the same string id that schedulePeriodicSettingsRequest registers and
     * isPeriodicTaskScheduled checks.
     */
    fun cancelBraraViaTask() {
        BDTaskScheduler.getInstance(context).cancelPeriodicTask(JWT_PERIODIC_TASK_ID)
    }

    private fun isPeriodicTaskScheduled(): Boolean {
        return BDTaskScheduler.getInstance(context).hasScheduledPeriodicTask(JWT_PERIODIC_TASK_ID)
    }

    fun isPeriodicTaskNotScheduled(): Boolean {
        return !isPeriodicTaskScheduled()
    }

    /**
     * Checks only context and appId, because initialize sets all fields together.
     */
    fun isInitialized(): Boolean {
        return ::context.isInitialized && ::appId.isInitialized
    }

    /**
     * Reads the JWT-enabled flag from AppSettings.
     */
    private fun isBdAccountLoggedIn(): Boolean {
        return AppSettings.isJwtEnabled
    }

    fun isNotBdAccountLoggedIn(): Boolean {
        return !isBdAccountLoggedIn()
    }
}
