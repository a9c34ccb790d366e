/*
 * Records messages into log files for a time-limited session and passes the collected files to
 * sendAllFilesToCloud when the session ends or too many files build up. start() stores an enabled
 * flag and a finish timestamp in shared preferences and schedules an auto-stop on the main thread.
 * logToFile() checks both before every write and stops the session itself once the deadline has
 * passed. init() must run first so the prefs are loaded; it then ends or re-arms a session that
 * outlived the process. startStopLock guards session changes and fileWriteLock serializes writes.
 */
package com.bd.android.shared.logging

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import time.Clock
import java.util.concurrent.TimeUnit

private const val FILE_LOGGING_PREFS = "evrovio-logs"

/**
 * FileLogging class - custom logging to a file and sending the file to cloud
 */
public object FileLogging : BaseLogging("EvroVioLogsFolder", FILE_LOGGING_PREFS) {
    private const val TAG = "FileLogging"
    private var isInitialized: Boolean = false
    private const val PREF_LOGS_KEY_LOGS_ENABLED = "com.lantavia.logs.evrovio.enable.state"

    private const val PREF_LOGS_KEY_FINISH_TIMESTAMP = "com.lantavia.logs.evrovio.finish.timestamp"

    /**
     * Null until init(); while null, the enabled flag reads false, the finish time reads 0 and all
     * writes to them are dropped.
     */
    private var loggingSharedPrefs: SharedPreferences? = null
    private val startStopLock = Object() // For synchronizing start() and stop() methods
    private val fileWriteLock = Object() // For synchronizing writeToFile()

    /**
     * Upper bound for a session, 180 minutes, also used when start() gets a non-positive duration.
     */
    public const val MAX_LOGGING_TIME_MINUTES: Int = 3 * 60

    public var autoStopRunnable: Runnable? = null
    public var autoStopHandler: Handler? = null // For scheduling


    /**
     * Deadline of the current session in Clock.now() milliseconds; 0 when no session is set, after
     * stop(), or before init().
     */
    private val finishTime: Long
        get() = loggingSharedPrefs?.getLong(PREF_LOGS_KEY_FINISH_TIMESTAMP, 0) ?: 0

    /**
     * Method for logging to file the given string.
     * BEWARE: This can be spammed like logs
     */
    @JvmStatic
    public fun logToFile(message: String) {
        synchronized(fileWriteLock) {
            if (isLoggingEnabled) {
                // Checked on every write so the session ends even when the scheduled auto-stop did
                // not fire, and the message that triggered it is not written.
                if (timeElapsed()) {
                    log(TAG, "Time elapsed! Stopping logging!")
                    stop()
                    return
                }
                // Fires only when the folder holds exactly one file more than maxFilesNumber and
                // no send is already running, so calls made during a send do not start another.
                if (getFilesInFolder().size == maxFilesNumber + 1 && !fileSendingInProgress) {
                    log(TAG, "Max number of files reached! Sending all files to cloud!")
                    sendAllFilesToCloud(false)
                }
                createNewFileIfNecessary()
                writeToFile(message)
            } else {
                log(TAG, "Logging is not enabled, returning!")
            }
        }
    }

    /**
     * Method for logging to file the given string.
     * The input string is formatted as [tag] -> [log]
     * BEWARE: This can be spammed like logs
     */
    @JvmStatic
    public fun logToFileExt(tag: String = "Ext", log: String) {
        // Example: tag "Net" with log "up" gives "[Ext:Net] -> up", while the default tag gives
        // "[Ext] -> up".
        val strTag = if (tag != "Ext") {
            "[Ext:$tag]"
        } else {
            "[$tag]"
        }
        val formatted  ="$strTag -> $log"
        logToFile(formatted)
    }

    /**
     * Schedules logging to be stopped after the given delay, replacing any pending auto-stop.
     */
    public fun scheduleAutoStop(delayMillis: Long, reason: String = "") {
        // Cancels the pending auto-stop; when none exists, a fresh empty Runnable is passed, which
        // matches no posted callback, so nothing is removed.
        autoStopHandler?.removeCallbacks(autoStopRunnable ?: Runnable {  })

        // Define the task that will be executed
        autoStopRunnable = Runnable {
            // Synchronize this block as it interacts with shared state (isEnabled)
            synchronized(startStopLock) {
                // The flag is read again because start() or stop() may have changed it between
                // posting and running.
                if (isLoggingEnabled) { // Double-check if logging is still active
                    log(TAG, "Auto-stopping logging $reason!")
                    stop()
                }
            }
        }

        // Ensure autoStopHandler is set (on the main thread, as it interacts with main Looper)
        if (autoStopHandler == null) {
            // Created lazily on the main looper, so the auto-stop always runs on the main thread.
            autoStopHandler = Handler(Looper.getMainLooper())
        }
        autoStopHandler?.postDelayed(autoStopRunnable!!, delayMillis)
    }

    private fun setFinishTime(finishTime: Long) {
        loggingSharedPrefs?.edit()?.putLong(PREF_LOGS_KEY_FINISH_TIMESTAMP, finishTime)?.apply()
    }

    /**
     * This method can be called (e.g., from the application if FileLogging was previously
     * enabled and not explicitly stopped before an app restart/process kill) to ensure
     * that logging doesn't run indefinitely if the app was killed.
     * It checks if logging is still marked as enabled and has a finish time set, and compares
     * the finish time with the current time to see if the logging session has expired.
     * If so, it stops logging.
     * Otherwise, it reschedules the auto-stop for the remaining duration.
     */
    public fun checkAndRescheduleAutoStop() {
        synchronized(startStopLock) {
            // Only sessions that are enabled and carry a deadline are handled; after stop() the
            // finish time is 0, so nothing happens.
            if (isLoggingEnabled && finishTime > 0) {
                val currentTime = Clock.now()

                if (currentTime >= finishTime) {
                    log(TAG, "Logging session expired during app restart. Stopping logging.")
                    // Call stop, which will handle sending files and updating prefs
                    stop()
                } else {
                    // Example: finish time 10,000 and current time 4,000 reschedule the auto-stop
                    // in 6,000 ms, keeping the original deadline.
                    val remainingTime = finishTime - currentTime
                    log(TAG, "Rescheduling auto-stop for remaining $remainingTime millis after app restart.")
                    scheduleAutoStop(remainingTime, "after app restart (remaining time elapsed)")
                }
            }
        }
    }

    override fun init(context: Context) {
        // super.init runs on every call, while the preference loading and restart check below
        // happen only once.
        super.init(context)
        if (isInitialized) {
            return
        }
        log(TAG, "Initializing FileLogging...")
        loggingSharedPrefs = context.getSharedPreferences(FILE_LOGGING_PREFS, Context.MODE_PRIVATE)
        // Must follow loading the prefs, otherwise the flag and finish time would read as false
        // and 0 and an interrupted session would be ignored.
        checkAndRescheduleAutoStop()
        isInitialized = true
    }

    /**
     * Method which returns if the file logging is enabled or not
     */
    public fun isEnabled(): Boolean {
        return isLoggingEnabled
    }

    /**
     * Method which persists in the shared prefs a boolean which indicates
     * if the file logging is enabled or not
     */
    public var isLoggingEnabled: Boolean
        get() {
            return loggingSharedPrefs?.getBoolean(PREF_LOGS_KEY_LOGS_ENABLED, false) ?: false
        }
        set(value) {
            loggingSharedPrefs?.edit()?.putBoolean(PREF_LOGS_KEY_LOGS_ENABLED, value)?.apply() //ToDo: research commit vs apply
        }

    override fun setDeviceAndModulesInfo(deviceAndModulesInfo: ExtraInfoLogger) {
        log(TAG, "Updating FileLogging device and modules info...")
        super.setDeviceAndModulesInfo(deviceAndModulesInfo)
    }

    /**
     * Starts file logging
     * @param durationMinutes (Int) - the time in minutes for how long to log to file
     */
    public fun start(durationMinutes: Int) {
        // Non-positive durations fall back to the maximum logging time
        val minutes = if (durationMinutes <= 0) MAX_LOGGING_TIME_MINUTES else durationMinutes
        synchronized(startStopLock) {
            createFolderIfNecessary()
            autoStopHandler?.removeCallbacks(autoStopRunnable ?: Runnable {  })
            // Example: 0 becomes 180 minutes, 500 is capped at 180, and 30 stays 30, giving
            // 1,800,000 ms.
            val actualMinutes = minOf(minutes, MAX_LOGGING_TIME_MINUTES)
            log(TAG, "Will log for $actualMinutes minutes(s)!")

            val durationMillis = TimeUnit.MINUTES.toMillis(actualMinutes.toLong())
            // The deadline is stored before the flag is turned on, so once logToFile sees the
            // session enabled, timeElapsed compares against the new deadline and not against 0.
            setFinishTime(Clock.now() + durationMillis)
            scheduleAutoStop(durationMillis, "after $actualMinutes minutes")
            isLoggingEnabled = true
        }
    }

    /**
     * Stops logging
     */
    public fun stop() {
        // Returns early when no session is active, so a stop arriving after the session already
        // ended sends nothing.
        if (!isLoggingEnabled) {
            log(TAG, "Logging is already stopped!")
            return
        }
        synchronized(startStopLock) {
            autoStopHandler?.removeCallbacks(autoStopRunnable ?: Runnable {  })
            autoStopRunnable = null
            // Files are handed off before the flag is cleared; logFile is then reset to the first
            // free file number so the next session writes to a new file.
            sendAllFilesToCloud(true)
            setFinishTime(0L)
            isLoggingEnabled = false
            logFile = getFileByNumber(getFirstNumberAvailable())
            log(TAG, "Logging stopped!")
        }
    }

    /**
     * Also true whenever no deadline is stored, since the finish time then reads 0.
     */
    public fun timeElapsed(): Boolean {
        return Clock.now() >= finishTime
    }
}
