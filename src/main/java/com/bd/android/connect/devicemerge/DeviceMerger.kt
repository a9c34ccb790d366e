/*
 * Runs a device deduplication ("merge") check. Settings come from the cloud or from a one-day
 * SharedPreferences cache, the code decides whether this device's subscription qualifies while
 * Wi-Fi is on, and it then sends a plain HTTP POST to the URL in those settings. A singleton
 * DeviceMerger must get a context, app id and preferences through the companion init; until then
 * every persisted getter returns its default and every save is skipped. checkDuplication is the
 * entry point: it either launches fetchSettings on the IO dispatcher right away or first collects
 * Wi-Fi states until Wi-Fi is enabled. Success sets a persisted sent flag, failure sets a retry
 * flag and schedules a one-off job, and a Logout event cancels observation and jobs and wipes all
 * stored state.
 */
package com.bd.android.connect.devicemerge

import analytics.AnalyticsEvent
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import org.joda.time.DateTimeUtils
import com.bd.android.connect.subscriptions.SubscriptionService
import com.bd.android.shared.BDUtils
import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.extensions.toStringList
import com.bd.android.shared.scheduler.BDTaskScheduler
import app.events2.EventsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import connect.login.ConnectLoginManager
import connect.login.ConnectSessionState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import wifi.WifiStateMonitor
import java.util.concurrent.TimeUnit

/**
 * Registers on the default EventBus in its init block, so every created instance receives Logout
 * events; the companion's getInstance keeps a single instance.
 */
internal class DeviceMerger {

    /**
     * Remote configuration for the merge: the endpoint URL, an on/off switch, the subscription
     * bundle keys that qualify, the retry delay in minutes and the periodic-check interval in
     * hours.
     */
    data class Settings(
        val url: String,
        val enabled: Boolean,
        val bundles: List<String>,
        val retryInMinutes: Long,
        val periodicCheckHours: Long,
    ) {
        companion object {
            private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1L)

            /**
             * Parses the JSON stored under the settings preference. An empty or missing cache
             * raises JSONException here and yields null, so callers must handle having no
             * settings.
             */
            fun loadCached(): Settings? = try {
                fromJson(JSONObject(getInstance().settingsJson))
            } catch (e: JSONException) {
                BDUtils.logDebugError(TAG, "Error parsing cached settings JSON: ${e.message}. Aborting...")
                null
            }

            /**
             * Every key is required: getString, getBoolean, getJSONArray and getLong throw
             * JSONException when a key is absent or has the wrong type, so a partial response
             * produces no Settings at all.
             */
            @Throws(JSONException::class)
            fun fromJson(json: JSONObject): Settings {
                val url = json.getString("url")
                val enabled = json.getBoolean("enabled")
                val bundles = json.getJSONArray("subscription_bundles").toStringList()
                val retry = json.getLong("retry")
                val periodicCheck = json.getLong("periodic_check")
                return Settings(url, enabled, bundles, retry, periodicCheck)
            }

            /**
             * True once the value from DateTimeUtils.currentTimeMillis() minus the stored
             * last-request value exceeds one day in milliseconds. With nothing stored, the stored
             * side reads 0, so the first call reports the cache as expired.
             */
            fun isCacheExpired(): Boolean {
                val lastRequest = getInstance().lastDefaultsRequestTime
                return DateTimeUtils.currentTimeMillis() - lastRequest > ONE_DAY_MILLIS
            }

            /**
             * Stamps the last-request value rather than removing anything, which restarts the
             * one-day window. fetchSettings calls it right after saving fresh settings, so the
             * next cloud request waits another day.
             */
            fun clearCache() {
                getInstance().saveDefaultsRequestTime()
            }
        }

        /**
         * Writes the same keys that fromJson reads, so loadCached can restore a saved instance.
         * The write goes through apply and is therefore asynchronous.
         */
        fun saveToCache() {
            val json = JSONObject()
            json.put("url", url)
            json.put("enabled", enabled)
            val subsArray = JSONArray()
            bundles.forEach { subsArray.put(it) }
            json.put("subscription_bundles", subsArray)
            json.put("retry", retryInMinutes)
            json.put("periodic_check", periodicCheckHours)

            getInstance().saveSettingsJson(json.toString())
        }
    }

    /**
     * context, appId and prefs stay null until the companion init runs. Until then the persistence
     * helpers do nothing and the getters return false, 0 or an empty string.
     */
    private var context: Context? = null
    private var appId: String? = null
    private var prefs: SharedPreferences? = null
    /**
     * Last known Wi-Fi enabled state. checkDuplication branches on it, and shouldMerge refuses to
     * merge while it is false.
     */
    private var wifiOn = false

    /**
     * Default-dispatcher scope with a SupervisorJob, so cancelling one collector does not cancel
     * the scope and later observations can still launch.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The active Wi-Fi collector, if any. observeWifiUntilResolved checks it to avoid starting a
     * second collector, and onLogout cancels it.
     */
    private var collectorJob: Job? = null

    fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    val settingsJson: String
        get() = prefs?.getString(PREF_DUPLICATION_DEVICE_SETTINGS, "") ?: ""

    private val lastDefaultsRequestTime: Long
        get() = prefs?.getLong(PREF_DUPLICATE_GET_DEFAULTS_LAST_REQUEST, 0L) ?: 0L

    private val lastBssid: String
        get() = prefs?.getString(PREF_LAST_BSSID, "") ?: ""

    fun setContext(context: Context?) {
        this.context = context
    }

    fun setWifiOn(wifiOn: Boolean) {
        this.wifiOn = wifiOn
    }

    /**
     * commit writes synchronously, so the retry flag is on disk before the caller continues,
     * unlike the apply-based savers below.
     */
    @SuppressLint("ApplySharedPref")
    fun disableRetry() {
        prefs?.edit()?.putBoolean(PREF_IS_RETRY_ON, false)?.commit()
    }

    @SuppressLint("ApplySharedPref")
    fun enableRetry() {
        prefs?.edit()?.putBoolean(PREF_IS_RETRY_ON, true)?.commit()
    }

    private fun saveDefaultsRequestTime() {
        prefs?.edit()?.putLong(PREF_DUPLICATE_GET_DEFAULTS_LAST_REQUEST, DateTimeUtils.currentTimeMillis())?.apply()
    }

    private fun saveSettingsJson(settingsJson: String) {
        prefs?.edit()?.putString(PREF_DUPLICATION_DEVICE_SETTINGS, settingsJson)
            ?.apply()
    }

    private fun saveLastBssid(bssid: String) {
        prefs?.edit()?.putString(PREF_LAST_BSSID, bssid)?.apply()
    }

    fun clearPrefs() {
        prefs?.edit()?.clear()?.apply()
    }

    private fun markRequestSent() {
        prefs?.edit()?.putBoolean(PREF_IS_DUPLICATION_REQUEST_SENT, true)
            ?.apply()
    }

    fun isRequestSent(): Boolean {
        return prefs?.getBoolean(PREF_IS_DUPLICATION_REQUEST_SENT, false) ?: false
    }

    fun isRetryOn(): Boolean {
        return prefs?.getBoolean(PREF_IS_RETRY_ON, false) ?: false
    }

    /**
     * With forced false, a persisted sent flag or retry flag ends the call; forced true bypasses
     * both. For example, after a successful merge the sent flag is true, so only a forced call
     * fetches settings again.
     */
    fun checkDuplication(forced: Boolean) {
        if (isRequestSent() && !forced) {
            BDUtils.logDebugDebug(TAG, "Deduplication request already sent")
            return
        }
        if (isRetryOn() && !forced) {
            BDUtils.logDebugDebug(TAG, "Retry is already on. We skip check and wait for retry")
            return
        }
        if (wifiOn) {
            if (isRequestSent() && !forced) return

            launchGetSettings()
        } else {
            observeWifiUntilResolved(forced)
        }
    }

    /**
     * Converts hours to seconds for the scheduler, so 24 hours becomes 86400 seconds.
     */
    fun schedulePeriodicCheck(periodicCheckHours: Long) {
        scheduleRetry(true, TimeUnit.HOURS.toSeconds(periodicCheckHours))
    }

    /**
     * Returns without scheduling if appId is null, which is the case before init. The params JSON
     * carries the app id and whether this is the periodic job. Both branches use the same job id
     * and tag, so cancelling by tag in onLogout removes either kind.
     */
    private fun scheduleRetry(isPeriodic: Boolean, timeInSeconds: Long) {
        val appId = appId ?: return
        val params = JSONObject()
        params.put("app_id", appId)
        params.put("periodic_check", isPeriodic)
        if (isPeriodic) {
            // A fixed one-minute value, passed to the periodic scheduler call alongside the
            // initial delay.
            val periodTime = TimeUnit.MINUTES.toSeconds(1L)
            BDTaskScheduler.getInstance(context!!).schedulePeriodicTaskRelease(
                RETRY_JOB,
                RETRY_JOB_TAG,
                params.toString(),
                timeInSeconds,
                periodTime,
                true,
                false
            )
        } else {
            BDTaskScheduler.getInstance(context!!).scheduleOneOffTask(
                RETRY_JOB,
                RETRY_JOB_TAG,
                params.toString(),
                timeInSeconds,
                true,
                false
            )
        }
    }

    /**
     * Stops the Wi-Fi collector, cancels both one-off and periodic jobs under the shared tag, and
     * clears every preference, so the sent, retry, BSSID and cache state all start over.
     */
    @Subscribe
    fun onLogout(logout: Events.Logout?) {
        BDUtils.logDebugDebug("EVENTBUS", "DeviceMerger received Logout event")
        collectorJob?.cancel()
        collectorJob = null
        BDTaskScheduler.getInstance(context!!).cancelOneOffTask(RETRY_JOB_TAG)
        BDTaskScheduler.getInstance(context!!).cancelPeriodicTask(RETRY_JOB_TAG)
        clearPrefs()
    }

    /**
     * Blocking network work that runs only through launchGetSettings on the IO dispatcher. Cached
     * settings are the fallback, and the cloud is queried only when the cache is over a day old
     * and BdCloudComm is initialized.
     */
    private fun fetchSettings() {
        var settings: Settings? = Settings.loadCached()
        val isCacheExpired = Settings.isCacheExpired()
        val isCommReady = BdCloudComm.isInitialized()

        if (isCacheExpired && isCommReady) {
            val params = JSONObject()
            params.put("app_id", "com.lantavia.devicededuplication")
            val response = BdCloudComm().request(URL, METHOD, params, null)
            // A non-200 code, a null result body or a parse failure all leave the cached settings
            // in place, and those may themselves be null.
            if (response.getHttpResponseCode() == 200) {
                val resultResponse = response.getResultResponse()
                if (resultResponse != null) {
                    try {
                        val freshSettings = Settings.fromJson(resultResponse)
                        freshSettings.saveToCache()
                        // The order matters: cache the fresh settings, restart the expiry window,
                        // then reschedule the periodic check with the new interval.
                        Settings.clearCache()
                        schedulePeriodicCheck(freshSettings.periodicCheckHours)
                        settings = freshSettings
                    } catch (e: JSONException) {
                        BDUtils.logDebugError(
                            TAG,
                            "Default Settings exception: ${e.message} with cause: ${e.cause} and response: ${response.getPlainTextResponse()}"
                        )
                    }
                } else {
                    BDUtils.logDebugError(
                        TAG,
                        "Error decoding json response: ${response.getPlainTextResponse()}. Using cache..."
                    )
                }
            } else {
                BDUtils.logDebugError(TAG, "Default Settings request Error: ${response.getPlainTextResponse()}. Using cache...")
            }
        }

        if (settings == null) {
            BDUtils.logDebugError(TAG, "No settings from cloud or from cache. Aborting...")
            return
        }
        if (!shouldMerge(settings)) return
        // The retry flag is read again here because a retry may have been armed between
        // checkDuplication and this coroutine. While it is set, no new request is sent.
        if (isRetryOn()) return

        val mergeUrl = settings.url
        val requestAccepted = sendMergeRequest(mergeUrl)
        if (requestAccepted) {
            markRequestSent()
        } else {
            // Failure arms the retry flag before scheduling. For example, retryInMinutes of 15
            // schedules a one-off job 900 seconds out.
            enableRetry()
            BDUtils.logDebugDebug(TAG, "Merge request error. Retry in ${settings.retryInMinutes} minutes")
            scheduleRetry(false, TimeUnit.MINUTES.toSeconds(settings.retryInMinutes))
        }
    }


    /**
     * Requires the enabled switch, Wi-Fi on and a subscription key, and the key must exactly equal
     * one of the configured bundle strings. A null key or an empty bundle list gives false.
     */
    fun shouldMerge(settings: Settings): Boolean {
        if (!(settings.enabled && wifiOn)) return false

        val key = subscriptionKey ?: return false
        return settings.bundles.contains(key)
    }

    fun sendMergeRequest(url: String): Boolean {
        val headers = mapOf("User-Agent" to buildUserAgent())
        val cloudComm = BdCloudComm()
        val response = cloudComm.requestPostToPlainHttp(url, headers)
        BDUtils.logDebugDebug(TAG, "Response\ncode:${response.getHttpResponseCode()}\nbody:${response.getPlainTextResponse()}")
        // The request counts as accepted only when the status is 200 and the plain-text body
        // contains the substring "malware". Any other combination is a failure and sends
        // fetchSettings down its retry path.
        val result = response.getHttpResponseCode() == 200 && response.getPlainTextResponse().contains("malware")

        trackRequestResult(result, response.getHttpResponseCode())

        return result
    }

    /**
     * Reports "ok" or "not_box" together with the raw HTTP code, so a 200 response without the
     * expected body is still tracked as not_box with http_error 200.
     */
    private fun trackRequestResult(isOk: Boolean, httpError: Int) {
        val status = if (isOk) "ok" else "not_box"

        val params = mutableMapOf<String, Any>().apply {
            put("action", "request_from_endpoint")
            put("status", status)
            put("http_error", httpError)
        }

        EventsManager.trackEvent(AnalyticsEvent("m_router_device_deduplicated", params))
    }

    /**
     * Format is appId/versionName (osInfo,Android release; model/build id), and it uses the login
     * manager's app id rather than this class's appId field.
     */
    fun buildUserAgent(): String {
        val osInfo = ConnectSessionState.getOsInfo()

        return ConnectLoginManager.getInstance().appId + "/" + getAppVersionName() + " (" + osInfo + "," + buildDeviceInfo() + ")"
    }

    fun buildDeviceInfo(): String {
        return "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "/" + Build.ID
    }

    /**
     * Null when the subscription service is not available; otherwise the key returned for this
     * merger's appId.
     */
    val subscriptionKey: String?
        get() {
            return if (SubscriptionService.isAvailable()) {
                SubscriptionService.getInstance().getKey(appId ?: return null)
            } else {
                null
            }
        }

    /**
     * Falls back to the fixed default string when the context is null, the package is not found,
     * or versionName is null, because each of these ends in a NameNotFoundException that the catch
     * handles.
     */
    fun getAppVersionName(): String {
        val defaultDeviceWebVersion = "1.0_default_version"
        return try {
            context?.packageManager?.getPackageInfo(context?.packageName ?: "", 0)?.versionName
                ?: throw PackageManager.NameNotFoundException()
        } catch (e: PackageManager.NameNotFoundException) {
            BDUtils.logDebugError(TAG, e.toString())
            defaultDeviceWebVersion
        }
    }

    /**
     * Keeps at most one collector. Disabled states only record wifiOn as false and keep
     * collecting, while the first enabled state decides whether to fetch and then cancels the
     * collector.
     */
    fun observeWifiUntilResolved(forced: Boolean) {
        if (collectorJob?.isActive == true) {
            BDUtils.logDebugDebug(TAG, "Wifi observation already active. Skipping duplicate collector.")
            return
        }

        val ctx = context ?: run {
            BDUtils.logDebugError(TAG, "Context is null. Cannot check device duplication.")
            return
        }

        collectorJob = scope.launch {
            WifiStateMonitor.get(ctx).states.collect { state ->
                if (state.isEnabled()) {
                    setWifiOn(true)
                    BDUtils.logDebugDebug(TAG, "Wifi On")

                    if (state.isConnected()) {
                        // A new BSSID is saved and always triggers a fetch, even when a request
                        // was already sent and forced is false. On the same BSSID the usual
                        // sent/forced rule applies.
                        if (state.getBssid() != lastBssid) {
                            saveLastBssid(state.getBssid())
                            launchGetSettings()
                        } else if (!isRequestSent() || forced) {
                            launchGetSettings()
                        }
                    } else {
                        if (!isRequestSent() || forced) {
                            launchGetSettings()
                        }
                    }

                    // Wifi is on and handled, so stop observing
                    this@launch.cancel()
                } else {
                    setWifiOn(false)
                    BDUtils.logDebugDebug(TAG, "Wifi Off")
                }
            }
        }
    }

    private fun launchGetSettings() {
        // Each call starts a fresh IO coroutine outside the class scope, so neither onLogout nor
        // the end of the collector cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            fetchSettings()
        }
    }

    companion object {
        private const val TAG = "DeviceMerger"

        private const val PREF_IS_DUPLICATION_REQUEST_SENT = "PREF_IS_DUPLICATION_REQUEST_SENT"
        private const val PREF_LAST_BSSID = "PREF_LAST_BSSID"
        private const val PREF_DUPLICATE_GET_DEFAULTS_LAST_REQUEST = "PREF_DUPLICATE_GET_DEFAULTS_LAST_REQUEST"
        private const val PREF_DUPLICATION_DEVICE_SETTINGS = "PREF_DUPLICATION_DEVICE_SETTINGS"
        private const val PREFS_NAME = "bd.device.merger"
        private const val RETRY_JOB = 42
        private const val RETRY_JOB_TAG = "com.lantavia.connect.duplication.request.retry"
        private const val PREF_IS_RETRY_ON = "PREF_IS_RETRY_ON"

        // Default settings
        private const val URL = "connect/default_app_settings"
        private const val METHOD = "getDefaults"

        /**
         * The singleton holds the Context passed to init for the life of the process.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: DeviceMerger? = null

        /**
         * Must run before the persistence helpers and scheduling do anything. Calling it again
         * replaces context, appId and prefs on the same instance.
         */
        fun init(context: Context, appId: String) {
            val self = getInstance()
            self.setContext(context)
            self.appId = appId
            self.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        val isInitialized: Boolean
            get() = instance != null

        /**
         * Returns the singleton, creating it on first access.
         */
        @JvmStatic
        fun getInstance(): DeviceMerger {
            val existingInstance = instance
            return existingInstance ?: DeviceMerger().also { instance = it }
        }
    }

    /**
     * Registration happens in the constructor, so the first getInstance call is what subscribes
     * this object to Logout events.
     */
    init {
        registerEventBus()
    }
}
