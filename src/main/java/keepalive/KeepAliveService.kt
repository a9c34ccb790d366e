/*
 * Keeps a periodic keep-alive ping running. Stored input data (bundle id, subscription state,
 * optional service id) is read from PreferencesStore and sent to the ping endpoint through
 * ConnectApiService on an IO coroutine. Every outcome saves a timestamp, reschedules and reports
 * to KeepAliveTrackingHelper. The KeepAliveCountDownTimer length is derived from the stored
 * last-ping timestamp, so the 24h cadence holds even when the timer object is gone, and the
 * timer's finish calls back into callPingAndReschedule to close the loop. pingTimer and pingJob
 * are the only in-memory state; everything else lives in preferences.
 */
package keepalive

import android.content.Context
import android.os.CountDownTimer
import app.prefs.PreferencesStore
import app.settings.AppSettings
import com.lantavia.evrovio.datasource.services.commands.ConnectApiService
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SharedPreferencesHelper
import com.lantavia.evrovio.util.getAppVersion
import com.lantavia.evrovio.util.getDeviceOsVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Schedules and executes the keep-alive ping call.
 * [onLogout] resets the stored ping data and stops the scheduled ping.
 *
 * The ping call is made only when:
 *  - the ping input data (bundle id and subscription state) is available
 *  - no ping was made yet or, for forced events, at least 6h passed since the last executed ping
 */

class KeepAliveService (
    private val context: Context,
    private val settingsStoreManager: PreferencesStore,
    private val sharedPrefHelper: SharedPreferencesHelper,
    private val service: ConnectApiService,
    private val trackingHelper: KeepAliveTrackingHelper,
    private val appCoroutineScope: AppCoroutineScope

) {

    /**
     * The active countdown; null means no schedule is running, which the ensure-a-schedule checks
     * rely on. It is set in schedulePingCall and nulled in stopScheduledPingCall.
     */
    @Volatile
    private var pingTimer: CountDownTimer? = null
    /**
     * Coroutine of the latest ping request, kept so resetScheduledPingCall can cancel it on
     * logout.
     */
    private var pingJob: Job? = null

    /**
     * These values are computed once at construction and reused in every ping body.
     */
    private val appVersion: String = getAppVersion(context)
    private val osName: String = "android"
    private val osVersion: String = getDeviceOsVersion()

    fun syncPingInputData(
        appBundleId: String,
        subscriptionState: String,
        serviceId: String?
    ) {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - syncKeepAlivePingInputDataForAndroid appBundleId: $appBundleId")
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - syncKeepAlivePingInputDataForAndroid subscriptionState: $subscriptionState")
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - syncKeepAlivePingInputDataForAndroid subscriptionServiceId: $serviceId")

        // Persisted before the schedule check, because callPingAndReschedule re-reads these from
        // preferences on its own coroutine.
        settingsStoreManager.setKeepAliveBundleId(appBundleId)
        settingsStoreManager.setKeepAliveSubscriptionState(subscriptionState)
        settingsStoreManager.setKeepAliveServiceId(serviceId)

        // Not forced, so this pings right away only when the stored timestamp is 0; otherwise it
        // only makes sure a timer exists.
        tryStartInitialPingWithSchedule(shouldForcePingCallAndRescheduleForEvents = false, isFromUserOrOsServiceRestart = false)
    }

    fun onLogout() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - onLogout")

        // Clears the stored inputs and last timestamp, stops the timer and cancels any in-flight
        // request.
        resetScheduledPingCall()
    }

    /**
     * Chooses between pinging now and only ensuring a timer. Without a bundle id or subscription
     * state, it always restarts the timer. With data and forcing off, it pings only when the
     * stored timestamp is 0. With forcing on, a user or OS restart only ensures a timer, while
     * other events ping once at least 6h have passed since the last ping.
     */
    fun tryStartInitialPingWithSchedule(
        shouldForcePingCallAndRescheduleForEvents: Boolean,
        isFromUserOrOsServiceRestart: Boolean) {

        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - START")
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule shouldForcePingCallAndRescheduleForEvents: $shouldForcePingCallAndRescheduleForEvents")
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule isFromUserOrOsServiceRestart: $isFromUserOrOsServiceRestart")

        val lastPingCallTimestamp = getLastPingTimestamp()
        val appBundleId = settingsStoreManager.getKeepAliveBundleId()
        val subscriptionState = settingsStoreManager.getKeepAliveSubscriptionState()

        if (!appBundleId.isNullOrEmpty() && !subscriptionState.isNullOrEmpty()) {
            if (shouldForcePingCallAndRescheduleForEvents) {
                DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - shouldForcePingCallAndRescheduleForEvents")

                /*
                Ensure a schedule is running
                 */
                if (isFromUserOrOsServiceRestart) {
                    DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - schedule for isFromUserOrOsServiceRestart")

                    // Leaves a running countdown alone; a new one would be computed from the same
                    // stored timestamp anyway.
                    if (pingTimer == null) {
                        schedulePingCall()
                    }
                } else {
                    // Holds the stored last-ping timestamp, read again from preferences.
                    val actualRemainingTime = getLastPingTimestamp()
                    // A stored 0 makes the elapsed time the whole epoch, so it always forces.
                    // Example: a last ping 7h ago gives 7h >= 6h and pings; 3h ago only ensures a
                    // timer.
                    val timeElapsedSinceLastPingRequest = if (actualRemainingTime >= 0)
                        System.currentTimeMillis() - actualRemainingTime else 0L
                    val isTimeToForcePingCall = timeElapsedSinceLastPingRequest >= PING_CALL_WITHOUT_EVENTS_INTERVAL

                    /*
                    Try to call the ping
                    */
                    if (isTimeToForcePingCall) {
                        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - call ping for event")
                        callPingAndReschedule()
                    } else {
                        /*
                        Ensure a schedule is running
                         */
                        if (pingTimer == null) {
                            schedulePingCall()
                        }
                    }
                }
            } else {
                DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - shouldForcePingCallAndRescheduleForEvents FALSE")

                /*
                If no ping call was made yet, make an initial call right away
                 */
                if (lastPingCallTimestamp == 0L) {
                    DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - initial ping")
                    callPingAndReschedule()
                } else {
                    /*
                    Ensure a schedule is running
                     */
                    if (pingTimer == null) {
                        schedulePingCall()
                    }
                }
            }
        } else {
            DebugLogger.w(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - schedule for missing data")
            // Restarts the timer despite the missing data. When it fires, callPingAndReschedule
            // reports no_subscription_data, saves a timestamp and schedules again, so the attempt
            // repeats every 24h.
            schedulePingCall()
        }

        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - END")
    }

    /**
     * Stops the timer first so no countdown runs while the request is in flight; the next one is
     * created by onPingSuccess or onPingError.
     */
    internal fun callPingAndReschedule() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule")

        stopScheduledPingCall()


        pingJob = appCoroutineScope.launch(Dispatchers.IO) {
            try {
                // Read here rather than passed in, so timer-triggered calls use the latest synced
                // values.
                val appBundleId = settingsStoreManager.getKeepAliveBundleId()
                val subscriptionState = settingsStoreManager.getKeepAliveSubscriptionState()
                val subscriptionServiceId = settingsStoreManager.getKeepAliveServiceId()

                DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule appBundleId: $appBundleId")
                DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule subscriptionState: $subscriptionState")
                DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule subscriptionServiceId: $subscriptionServiceId")

                if (appBundleId.isNullOrEmpty() || subscriptionState.isNullOrEmpty()) {
                    DebugLogger.w(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule - ping data not ready")

                    /* onError: */
                    onPingError("no_subscription_data")
                } else {

                    val data = JSONObject().apply {
                        put("version", appVersion)
                        put("os", osName)
                        put("os_version", osVersion)

                        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule appVersion: $appVersion")
                        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule os: $osName")
                        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule osVersion: $osVersion")

                        put("bundle_id", appBundleId)
                        put("subscription_state", subscriptionState)

                        // service_id is omitted when null but sent even when empty.
                        if (subscriptionServiceId != null) {
                            put("service_id", subscriptionServiceId)
                        }
                    }

                    // Success needs HTTP 200 and a non-empty body containing "result". A null
                    // result reports "missing_result". A 200 whose body lacks "result" reports
                    // that body, or "missing_result" if the body is null. Any other status reports
                    // its code as text, e.g. a 500 reports "500".
                    service.request(PING_BASE_URL, PING_API_URL, PING_API_NAME, data) {
                        val pingResponseCode = it?.httpResponseCode
                        val pingResponseBody = it?.plainTextResponse

                        DebugLogger.i("$PLUGIN_TAG cloudRequest", "KeepAliveService ping response code: $pingResponseCode, plainTextResponse: $pingResponseBody")

                        if (it == null) {
                            onPingError("missing_result")
                        } else if (it.httpResponseCode == 200) {
                            if (!it.plainTextResponse.isNullOrEmpty() &&
                                it.plainTextResponse.contains("result")
                            ) {
                                onPingSuccess()
                            } else {
                                onPingError(it.plainTextResponse ?: "missing_result")
                            }
                        } else {
                            onPingError(it.httpResponseCode.toString())
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                DebugLogger.w(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule -error: $e")
                onPingError(e.toString())
            }
        }
    }

    /**
     * Saving before scheduling matters, because getRemainingScheduleTime measures from this new
     * timestamp and so yields a full 24h countdown.
     */
    private fun onPingSuccess() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - onPingSuccess")

        saveLastPingTimestamp()
        schedulePingCall()
        trackingHelper.trackPingRequestCalled()
    }

    /**
     * Same bookkeeping as success, so failures are retried after a full 24h and not immediately.
     * Tracking records both the error and the call.
     */
    private fun onPingError(errorCode: String) {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - onPingError")

        /**
         * Even in case of an error, save the last ping call timestamp
         */

        saveLastPingTimestamp()
        schedulePingCall()
        trackingHelper.trackPingRequestError(errorCode)
        trackingHelper.trackPingRequestCalled()
    }

    internal fun resetScheduledPingCall(){
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - resetScheduledPingCall")

        settingsStoreManager.resetKeepAliveBundleId()
        settingsStoreManager.resetKeepAliveSubscriptionState()
        settingsStoreManager.resetKeepAliveServiceId()
        stopScheduledPingCall()
        resetLastPingTimestamp()

        // pingJob is nulled even when cancel throws.
        try {
            pingJob?.cancel()
        } catch (e: java.lang.Exception) {
            DebugLogger.w(PLUGIN_TAG, "KeepAliveService - resetScheduledPingCall error: $e")
        } finally {
            pingJob = null
        }
    }

    /**
     * Always replaces any running timer. The new timer is started on a Main-dispatcher
     * coroutine (a CountDownTimer needs a Looper thread), so pingTimer is assigned asynchronously.
     */
    private fun schedulePingCall() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - schedulePingCall")

        stopScheduledPingCall()
        val remainingScheduleTime = getRemainingScheduleTime()

        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - schedulePingCall actual scheduleIntervalInMillis: $remainingScheduleTime")
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - schedulePingCall max: 24 h - Interval In Millis: ${PING_CALL_SCHEDULE_INTERVAL_IN_MILLIS}")


        appCoroutineScope.launch(Dispatchers.Main) {
            stopScheduledPingCall()
            pingTimer = KeepAliveCountDownTimer(remainingScheduleTime, this@KeepAliveService).start()
        }
    }

    private fun saveLastPingTimestamp() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - saveLastPingCallTimestamp")
        sharedPrefHelper.saveLastPingCallTimestamp(System.currentTimeMillis())
    }

    private fun resetLastPingTimestamp() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - resetLastPingCallTimestamp")
        sharedPrefHelper.resetLastPingCallTimestamp()
    }

    private fun getLastPingTimestamp(): Long {
        val lastPingCallTimestamp = sharedPrefHelper.getLastPingCallTimestamp()
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - getLastPingCallTimestamp: $lastPingCallTimestamp")
        return lastPingCallTimestamp
    }

    /*
        We should be able to track the `last execution time`
        No matter the countDownTimer object is still available or not
        We detect this by comparing the current time
        to the last saved ping call timestamp
         */
    private fun getRemainingScheduleTime(): Long {
        // Example: a last ping 20h ago gives 24h - 20h = 4h. A last ping 30h ago gives -6h, which
        // falls back to a full 24h, as does a stored 0.
        val lastPingCallTimestamp = getLastPingTimestamp()

        val remainingTime = PING_CALL_SCHEDULE_INTERVAL_IN_MILLIS - (if (lastPingCallTimestamp >= 0) {
            System.currentTimeMillis() - lastPingCallTimestamp
        } else {
            0L
        })
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - remainingScheduleTime - $remainingTime")

        return if (remainingTime <= 0){
            PING_CALL_SCHEDULE_INTERVAL_IN_MILLIS
        } else {
            remainingTime
        }
    }

    private fun stopScheduledPingCall() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - stopScheduledPingCall")

        // pingTimer is nulled even when cancel throws, so the null checks in
        // tryStartInitialPingWithSchedule then treat no schedule as running.
        try {
            pingTimer?.cancel()
        } catch (e: java.lang.Exception) {
            DebugLogger.w(PLUGIN_TAG, "KeepAliveService - stopScheduledPingCall error: $e")
        } finally {
            pingTimer = null
        }
    }

    /**
     * The 24h interval sets the regular schedule; the 6h interval is the minimum gap before an
     * event-forced ping.
     */
    companion object KeepAliveServiceCompanion {
        // ping call constants:
        const val PING_CALL_SCHEDULE_INTERVAL_IN_MILLIS: Long = 86400000L
        const val PING_CALL_WITHOUT_EVENTS_INTERVAL: Long = 21600000L
        val PING_BASE_URL: String get() = AppSettings.serverUrl
        const val PING_API_URL: String = "connect/ping"
        const val PING_API_NAME: String = "ping"
    }
}
