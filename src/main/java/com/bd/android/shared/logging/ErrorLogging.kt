/*
 * Keeps per-module logging switches downloaded from a cloud settings endpoint, and writes log
 * lines to files that are uploaded in batches. init opens two preference files, starts a settings
 * fetch, schedules a task about every 24 hours whose broadcast reruns the fetch through a
 * receiver, and starts a 60-minute window whose end time is saved. A fetch takes the module map
 * from a targeted entry matching partner.appId and the running version, or else from the general
 * "logs" object, and replaces every stored switch with it. logToFile runs callers one at a time
 * and may upload everything before writing, but only on an unmetered network.
 */
package com.bd.android.shared.logging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import time.Clock
import com.bd.android.shared.BDUtils
import com.bd.android.shared.connectivity.ConnectivityUtils
import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.scheduler.BDTaskScheduler
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Object responsible for logging EvroVio Mobile events to cloud
 */
object ErrorLogging : BaseLogging(
    "ErrorLogsFolder",
    "evrovio-mobile-logs"
) {

    /**
     * Holds only the saved finish timestamp; the module switches live in the other file, so
     * clearing them leaves the timestamp alone.
     */
    private const val ERROR_LOGGING_PREFERENCES_FILE = "error_logging_preferences"
    private const val SETTINGS_PREFERENCES_FILE = "module_settings_preferences"

    private const val FINISH_TIMESTAMP_KEY = "com.lantavia.logs.evrovio.finish.timestamp"
    private const val SETTINGS_REQUEST_ACTION = "com.bd.android.shared.logging.ErrorLogging.SETTINGS_REQUEST"

    private const val SETTINGS_REQUEST_INTERVAL = 24L
    private const val SETTINGS_REQUEST_FLEX = 1L

    private const val LOGGING_TIME = 60L // minutes

    private const val TAG = "ErrorLogging"

    /**
     * Maps module name to a Boolean. It stays null until init, and while it is null fetching is
     * refused and isLoggingEnabled reports false.
     */
    internal var settingsSharedPreferences: SharedPreferences? = null
    private var errorLoggingSharedPreferences: SharedPreferences? = null

    /**
     * Guards the setup in init so preferences, schedule and receiver are set up once per process;
     * super.init still runs on every call.
     */
    private var isInitialized: Boolean = false

    /**
     * Stored in preferences, so the window end survives a process restart. It reads 0 while the
     * preferences are missing, which makes timeElapsed true at once, and writes are then silently
     * dropped.
     */
    private var finishTime: Long
        get() {
            return errorLoggingSharedPreferences?.getLong(FINISH_TIMESTAMP_KEY, 0) ?: 0
        }
        set(value) {
            errorLoggingSharedPreferences?.edit()?.putLong(FINISH_TIMESTAMP_KEY, value)?.apply()
        }

    internal lateinit var applicationContext: Context

    /**
     * Makes the elapsed and overflow checks, file creation and write act as one step per message.
     */
    private val fileWriteLock = Any()

    internal fun attachApplicationContext(applicationContext: Context) {
        this.applicationContext = applicationContext
    }

    /**
     * Launches the request on an IO coroutine and returns at once, so callers cannot wait for the
     * result. A non-200 response, a null result or a missing ExtraInfoLogger leaves the stored
     * switches untouched.
     */
    internal fun fetchErrorLoggingSettings() {
        if (settingsSharedPreferences == null) {
            logError(TAG, "Settings shared preferences are not initialized")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val response = BdCloudComm().request(
                "connect/default_app_settings",
                "getDefaults",
                getParams(),
                null
            )

            if (response.httpResponseCode != 200) {
                logError(TAG, "Failed to fetch settings from cloud: ${response.errorResponse}")
                return@launch
            }

            val result = response.resultResponse
            if (result == null) {
                logError(TAG, "Result response is null, keeping existing settings")
                return@launch
            }
            
            if (!isExtraInfoLoggerInitialized()) {
                logError(TAG, "ExtraInfoLogger is not initialized!")
                return@launch
            }

            val appIdentifier = "${extraInfoLogger.partner}.${extraInfoLogger.appId}"
            // This version name is compared against each targeted entry's app_versions list.
            val moduleVersion = BDUtils.getRunningAppVersionName(applicationContext)!!

            val logs = resolveModules(result, appIdentifier, moduleVersion)

            val editor = settingsSharedPreferences?.edit()

            if (editor == null) {
                logError(TAG, "Failed to get SharedPreferences editor")
                return@launch
            }

            // Clearing first makes the stored set exactly the resolved map, so a module missing
            // from the new response reads as false afterwards.
            editor.clear()

            val keys = logs.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Values that are not Boolean are stored as false; for example {"net": true, "ui":
                // "yes"} stores net=true and ui=false.
                val value = logs.optBoolean(key, false)
                editor.putBoolean(key, value)
                log(TAG, "ErrorLogging set to '$value' for module '$key'")
            }

            editor.apply()
            log(
                TAG,
                "Module settings saved for app id $appIdentifier, version $moduleVersion (${logs.length()} module(s))"
            )
        }
    }

    /**
     * Targeted entries take priority over the general "logs" object, and an empty map is the last
     * fallback. Example: id "p.a", version "2.1" and a single entry {app_id:"p.a",
     * app_versions:["2.0"]} give no match, so "logs" applies.
     */
    internal fun resolveModules(
        response: JSONObject,
        appId: String,
        appVersion: String
    ): JSONObject {
        val targetedLog = findTargetedModules(
            response.optJSONArray("targeted_logs"),
            appId,
            appVersion
        )
        if (targetedLog != null) return targetedLog

        // Fall back to the "logs" field
        return response.optJSONObject("logs") ?: JSONObject()
    }

    // Returns the modules of the first entry matching the app id and version, or null if none matches
    internal fun findTargetedModules(
        targetedLogs: JSONArray?,
        appId: String,
        appVersion: String
    ): JSONObject? {
        if (targetedLogs == null) return null

        // Returns on the first match in array order, so earlier entries win over later ones with
        // the same app id; elements that are not objects are skipped.
        for (i in 0 until targetedLogs.length()) {
            val entry = targetedLogs.optJSONObject(i) ?: continue
            val entryAppId = entry.optString("app_id")
            // Entries whose app_id is empty or absent are ignored.
            if (entryAppId!!.isNotEmpty() && entryAppId == appId) {
                val versions = entry.optJSONArray("app_versions")
                // A missing or empty version list targets every version
                if (versions == null || versions.length() == 0 || versions.containsString(appVersion)) {
                    // A matching entry without "modules" returns an empty map. That still blocks
                    // the fallback to "logs", so after the clear every module is off.
                    return entry.optJSONObject("modules") ?: JSONObject()
                }
            }
        }
        return null
    }

    /**
     * The request always sends one fixed app id whatever app is running; choosing the map for this
     * app happens locally in resolveModules.
     */
    private fun getParams(): JSONObject {
        val params = JSONObject()
        params.put("app_id", "com.lantavia.epaasmobile")
        return params
    }

    /**
     * The hours are converted to seconds (24 h gives 86400, 1 h gives 3600) for the scheduler. The
     * task fires SETTINGS_REQUEST_ACTION, which settingsReceiver handles.
     */
    internal fun scheduleSettingsRequest(context: Context) {
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(
            0,
            SETTINGS_REQUEST_ACTION,
            null,
            TimeUnit.HOURS.toSeconds(SETTINGS_REQUEST_INTERVAL),
            TimeUnit.HOURS.toSeconds(SETTINGS_REQUEST_FLEX),
            true,
            false
        )

        log(TAG, "Settings request scheduled every $SETTINGS_REQUEST_INTERVAL hours with a flex of $SETTINGS_REQUEST_FLEX hours")
    }

    internal fun registerSettingsReceiver(context: Context) {
        val intentFilter = IntentFilter(SETTINGS_REQUEST_ACTION)
        // Registered as not exported, so broadcasts from other apps do not reach it.
        ContextCompat.registerReceiver(context, settingsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException. It is
     * caught and logged, so init can call this every time before registering.
     */
    internal fun unregisterSettingsReceiver(context: Context) {
        try {
            context.unregisterReceiver(settingsReceiver)
        } catch (e: IllegalArgumentException) {
            logError(TAG, "Settings receiver was not registered")
        }
    }

    /**
     * Broadcasts with no intent, action or context are dropped, and any action other than the
     * settings request is ignored.
     */
    private val settingsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                logError(TAG, "Intent is null, cannot process action")
                return
            }

            if (intent.action == null) {
                logError(TAG, "Intent action is null, cannot process action")
                return
            }

            if (context == null) {
                logError(TAG, "Context or intent is null, cannot process action")
                return
            }

            when (intent.action) {
                SETTINGS_REQUEST_ACTION -> {
                    log(TAG, "Settings request received")
                    fetchErrorLoggingSettings()
                }
            }
        }
    }

    /**
     * Unknown modules, and calls made before init, report false, so logging is off by default.
     */
    fun isLoggingEnabled(moduleName: String): Boolean {
        return settingsSharedPreferences?.getBoolean(moduleName, false) ?: false
    }

    /**
     * Sets the window end to now plus 3,600,000 ms and overwrites any saved end time.
     */
    private fun start() {
        val endTime = Clock.now() + TimeUnit.MINUTES.toMillis(LOGGING_TIME)
        finishTime = endTime
    }

    private fun timeElapsed(): Boolean {
        // The window counts as elapsed from the exact moment of finishTime onward.
        return Clock.now() >= finishTime
    }

    @JvmStatic
    fun logToFileExt(tag: String = "Ext", log: String) {
        // With the default tag the line is "[Ext] -> msg"; with tag "Net" it is "[Ext:Net] ->
        // msg".
        logToFile("[${if (tag != "Ext") "Ext:" else ""}$tag] -> $log")
    }

    @JvmStatic
    fun logToFile(message: String) {
        synchronized(fileWriteLock) {
            if (timeElapsed()) {
                log(TAG, "Time elapsed! Sending logs to server and resetting the finish time!")
                if (ConnectivityUtils.isConnectedToUnmeteredNetwork(applicationContext)) {
                    log(TAG, "WiFi connected! Sending logs to server and resetting the finish time!")
                    sendAllFilesToCloud(true, true)
                } else {
                    log(TAG, "Not connected to WiFi, skipping log upload")
                }
                // The window restarts whether or not the upload ran, so off an unmetered network
                // the files wait for the next window or for the overflow rule.
                finishTime = Clock.now() + TimeUnit.MINUTES.toMillis(LOGGING_TIME)
            }

            // Upload once the folder holds one file more than the allowed maximum
            if (getFilesInFolder().size == maxFilesNumber + 1 && !fileSendingInProgress) {
                log(TAG, "Max number of files reached! Sending all files to cloud!")
                if (ConnectivityUtils.isConnectedToUnmeteredNetwork(applicationContext)) {
                    log(TAG, "Max number of files reached and WiFi connected! Sending all files to cloud!")
                    sendAllFilesToCloud(true, true)
                } else {
                    log(TAG, "Max number of files reached but not on WiFi, skipping upload")
                }
            }

            createNewFileIfNecessary()

            writeToFile(message)
        }
    }

    override fun init(context: Context) {
        super.init(context)

        // Base initialization runs on every call; only this object's own setup is guarded.
        if (isInitialized) return

        log(TAG, "Initializing $TAG...")

        settingsSharedPreferences = context.getSharedPreferences(
            SETTINGS_PREFERENCES_FILE,
            Context.MODE_PRIVATE
        )
        errorLoggingSharedPreferences = context.getSharedPreferences(
            ERROR_LOGGING_PREFERENCES_FILE,
            Context.MODE_PRIVATE
        )
        fetchErrorLoggingSettings()
        attachApplicationContext(context)
        scheduleSettingsRequest(context)
        // Unregistering before registering keeps a receiver left from an earlier init from being
        // registered twice.
        unregisterSettingsReceiver(context)
        registerSettingsReceiver(context)
        // On the first init in a process, a window end saved by an earlier process is replaced.
        start()
        isInitialized = true
    }

    override fun setDeviceAndModulesInfo(deviceAndModulesInfo: ExtraInfoLogger) {
        log(TAG, "Updating $TAG device and modules info...")
        super.setDeviceAndModulesInfo(deviceAndModulesInfo)
    }

    private fun JSONArray.containsString(value: String): Boolean {
        for (i in 0 until length()) {
            // Elements are compared in their optString form, so a numeric 2 matches "2".
            if (optString(i) == value) return true
        }
        return false
    }

}
