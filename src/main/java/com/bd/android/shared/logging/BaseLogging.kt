/*
 * Keeps rotating, size-capped log files in a folder under the app's files directory and uploads
 * finished ones in the background. init points logFile at the most recently modified file.
 * setDeviceAndModulesInfo must run before any file is created or sent, because it fills the header
 * fields, caches the header byte size and sets extraInfoLogger. Before writing,
 * createNewFileIfNecessary moves to a free or recycled file number once the current file reaches
 * maxFileSize, and it seeds each new file with the header. writeToFile then appends timestamped
 * lines, and sendAllFilesToCloud drops header-only files, uploads the rest and raises
 * fileSendingInProgress while it runs.
 */
package com.bd.android.shared.logging

import android.content.Context
import time.Clock
import com.bd.android.shared.BDUtils
import com.bd.android.shared.velroro.BelreroFileUploader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * maxFileSize is compared in bytes against File.length() before a write, so a file can pass the
 * limit by its last line. maxFilesNumber bounds the file numbers 0 through maxFilesNumber
 * inclusive, so up to maxFilesNumber + 1 files can coexist.
 */
@Suppress("unused")
open class BaseLogging(
    private val folderName: String,
    private val service: String,
    private val maxFileSize: Long = 1024 * 1024, // 1MB
    val maxFilesNumber: Int = 10
) {

    /**
     * Interface defining logging file events
     */
    interface FileLoggingTracker {
        fun onLogsSent()
    }

    companion object {
        private const val TAG = "BaseLogging"
        private const val FILE_PREFIX = "evrovio-logs-"
        private const val FILE_EXTENSION = ".txt"
        /**
         * The "{number}" placeholder is filled by plain string replacement in getFileByNumber, and
         * getFileNumber reverses it by stripping FILE_PREFIX and FILE_EXTENSION.
         */
        private const val FILE_BASE_NAME = FILE_PREFIX + "{number}" + FILE_EXTENSION
        private const val NUMBER_REGEX = "{number}"
        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS"
        protected const val DEFAULT_EXT_TAG = "Ext"
    }

    /**
     * Reassigned by init and by rotation in createNewFileIfNecessary; writeToFile always appends
     * to whatever file this refers to, and sendAllFilesToCloud skips it unless stopping.
     */
    internal lateinit var logFile: File // The current log file
    private lateinit var folderPath: String // The path to the folder where the log files are stored
    private var onLogsSentCallback: ( () -> Unit)? = null // Callback to be called when logs are sent to cloud
    private var onNewFileCreatedCallback: (() -> Unit)? = null // Callback to be called when a new log file is created

    private lateinit var deviceInfo: StringBuilder // Device information to be included in the log files header
    private lateinit var modulesInfo: StringBuilder // Modules information to be included in the log files header
    /**
     * Byte length of the UTF-8 header, set in setDeviceAndModulesInfo; it is null until then,
     * which getHeaderSize reads as 0.
     */
    private var cachedHeaderSize: Long? = null

    /**
     * Set true at the start of the upload coroutine and back to false on both the nothing-to-send
     * path and the completed path.
     */
    var fileSendingInProgress: Boolean = false

    internal lateinit var extraInfoLogger: ExtraInfoLogger

    /**
     * Sets the log file to the newest file in the folder and creates the folder to store the log files if it doesn't exist
     */
    open fun init(context: Context) {
        // Only the base directory is stored here; folderName is appended later by getFolderPath,
        // so files live in filesDir/folderName.
        folderPath = context.filesDir.path
        // With no files yet, getNewestFile falls back to file number 0, which does not exist on
        // disk until createNewFileIfNecessary writes its header.
        logFile = getNewestFile()
        log("Log file initialized with file number: ${getFileNumber(logFile)}!")
        createFolderIfNecessary()
    }

    fun setOnLogsSentCallback(callback: () -> Unit) {
        onLogsSentCallback = callback
    }

    fun clearOnLogsSentCallback() {
        onLogsSentCallback = null
    }

    fun setOnNewLogFileCreatedCallback(callback: () -> Unit) {
        onNewFileCreatedCallback = callback
    }

    fun clearOnNewLogFileCreatedCallback() {
        onNewFileCreatedCallback = null
    }

    /**
     * Creates the folder to store the log files if it doesn't exist
     */
    fun createFolderIfNecessary() {
        val folder = File(getFolderPath())
        if (folder.exists()) {
            log("Folder already exists!")
            return
        }
        if (!folder.mkdirs()) {
            log("Error occurred while creating folder!")
            return
        }
        log("Folder created successfully!")
    }

    /**
     * Switches to a new log file when the current one reached the maximum size and creates it with the header if necessary
     */
    internal fun createNewFileIfNecessary() {
        // Create the folder if necessary
        createFolderIfNecessary()
        // For example, with maxFileSize 1048576, a file at 1048600 bytes triggers a switch, and
        // getFirstNumberAvailable may delete the oldest file to free a number.
        if (logFile.length() >= maxFileSize) {
            logFile = getFileByNumber(getFirstNumberAvailable())
        }
        // A missing file, whether fresh from rotation or the initial number 0, is announced to
        // onNewFileCreatedCallback before the header goes in; the header write itself creates the
        // file.
        if (!logFile.exists()) {
            log("Creating new file with number: ${getFileNumber(logFile)}!")
            onNewFileCreatedCallback?.invoke()
            // Needs setDeviceAndModulesInfo to have run first, since getHeader reads the lateinit
            // deviceInfo and modulesInfo.
            writeToFile(getHeader(), true)
        }
    }

    /**
     * Appends the log message to the current log file
     *
     * @param message The log message to write to the file
     * @param isHeader Whether the message is the header of the file
     */
    internal fun writeToFile(message: String, isHeader: Boolean = false) {
        var fos: FileOutputStream? = null
        try {
            // The stream is opened in append mode on every call and closed in finally, so no
            // handle is held between writes.
            fos = FileOutputStream(logFile, true)
            // Regular lines become "timestamp message\n". The header is written unchanged because
            // it already ends with a newline, and that is what lets its length match
            // cachedHeaderSize.
            val messageWithTime = if (!isHeader) {
                (formatCurrentTime() + " " + message).plus("\n").toByteArray(Charsets.UTF_8)
            } else {
                message.toByteArray(Charsets.UTF_8)
            }
            fos.write(messageWithTime)
        } catch (e: IOException) {
            log("Error occurred while writing to file! Error: ${e.message}")
            e.printStackTrace()
        } finally {
            fos?.close()
        }
    }

    /**
     * Logs a message and prints the logs to the console
     * @param tag The tag to be used for the log message
     * @param message The message to be logged
     */
    fun log(tag: String, message: String) {
        BDUtils.logDebugDebug(tag, message)
    }

    /**
     * Logs a message and prints the error logs to the console
     * @param tag The tag to be used for the error log message
     * @param message The error message to be logged
     */
    fun logError(tag: String, message: String) {
        BDUtils.logDebugError(tag, message)
    }

    /**
     * Logs a message and prints the logs to the console with the default tag
     * @param message The message to be logged
     */
    fun log(message: String) {
        BDUtils.logDebugDebug(TAG, message)
    }

    /**
     * Formats the current time in the specified format
     *
     * @return The formatted current time
     */
    private fun formatCurrentTime(): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        val simpleDateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
        return simpleDateFormat.format(Date(Clock.currentTimeMillis()))
    }

    /**
     * Formatted folder path
     *
     * @return The formatted folder path
     */
    private fun getFolderPath(): String = folderPath + File.separator + folderName

    /**
     * Returns the log file with the given number
     *
     * @return The log file
     */
    internal fun getFileByNumber(number: Int): File {
        // For example, number 4 gives folder/evrovio-logs-4.txt.
        return File(getFolderPath(), FILE_BASE_NAME.replace(NUMBER_REGEX, number.toString()))
    }

    /**
     * Lists every entry in the folder; a null listFiles result, as for a missing folder, becomes
     * an empty list.
     */
    internal fun getFilesInFolder(): List<File> = File(getFolderPath()).listFiles()?.toList() ?: emptyList()

    /**
     * Returns the file with the oldest date
     *
     * @return The oldest file
     */
    private fun getOldestFile(): File {
        // Ordering is by lastModified, not by file number; an empty folder yields file number 0.
        val listOfFiles = getFilesInFolder()
        // Get the file with the oldest date!
        return listOfFiles.minByOrNull { it.lastModified() } ?: getFileByNumber(0)
    }

    /**
     * Returns the file with the newest date
     *
     * @return The newest file
     */
    private fun getNewestFile(): File {
        // Ordering is by lastModified, so after recycling the newest file can carry a lower
        // number; an empty folder yields number 0.
        val listOfFiles = getFilesInFolder()
        // Get the file with the newest date!
        return listOfFiles.maxByOrNull { it.lastModified() } ?: getFileByNumber(0)
    }

    /**
     * Get first number for file name in the list of files
     * If no number is available, the oldest file will be deleted and its number reused
     *
     * @return The first file number
     */
    internal fun getFirstNumberAvailable(): Int {
        val listOfFiles = getFilesInFolder()
        val listOfFileNumbers = mutableListOf<Int>()
        listOfFiles.forEach {
            listOfFileNumbers.add(getFileNumber(it))
        }
        // For example, existing numbers 0, 1 and 3 give 2. With maxFilesNumber 10 and all of 0
        // through 10 present, nothing is found, and -1 selects the recycling branch.
        var firstNumberAvailable = (0..maxFilesNumber).firstOrNull { !listOfFileNumbers.contains(it) } ?: -1
        if (firstNumberAvailable == -1) {
            // Get the file with the oldest date!
            val fileWithOldestDate = getOldestFile()
            log("There are already $maxFilesNumber files! Deleting file number ${getFileNumber(fileWithOldestDate)}!")
            // The oldest file is deleted first and its number returned, so the caller recreates
            // that name as a new file that starts with the header.
            deleteFile(fileWithOldestDate)
            firstNumberAvailable = getFileNumber(fileWithOldestDate)
        } else {
            log("First available number is: $firstNumberAvailable!")
        }
        return firstNumberAvailable
    }

    /**
     * Expects names of the form evrovio-logs-N.txt, since toInt throws NumberFormatException for any
     * other name; the folder must hold only files named by getFileByNumber.
     */
    private fun getFileNumber(file: File): Int = file.name.replace(FILE_PREFIX, "").replace(FILE_EXTENSION, "").toInt()

    /**
     * Set device and modules info to be included in the log files header
     * @param deviceAndModulesInfo The device and modules info to be included in the log files header
     */
    open fun setDeviceAndModulesInfo(deviceAndModulesInfo: ExtraInfoLogger) {
        deviceInfo = deviceAndModulesInfo.deviceInfo
        modulesInfo = deviceAndModulesInfo.modulesInfo
        extraInfoLogger = deviceAndModulesInfo
        // Size is measured in UTF-8 bytes, the encoding writeToFile uses, so a file holding only
        // the header has exactly this length.
        val headerSize = getHeader().toByteArray(Charsets.UTF_8).size.toLong()
        setHeaderSize(headerSize)

        log("Device and Modules info set!")
    }

    /**
     * For example, deviceInfo "A" and modulesInfo "B" give "A\nB\n", four bytes.
     */
    private fun getHeader(): String = "$deviceInfo\n$modulesInfo\n"

    /**
     * Gets log trace for the caller
     * @return log trace
     */
    fun getLogTrace(): String {
        val elements = Thread.currentThread().stackTrace
        val stringBuilder = StringBuilder()
        val filteredElements = elements.filter {
            // Keeps frames whose text matches the SDK package pattern and drops this method's own
            // frame; each kept frame goes on its own line, indented by eight spaces.
            Regex("^.*(com\\.bitdefender\\..*\\.sdk|com\\.bd\\.android).*$").containsMatchIn(it.toString())
                    && !it.toString().contains("getLogTrace")
        }
        filteredElements.forEach {
            stringBuilder.append("        ").append(it.toString()).append("\n")
        }
        return stringBuilder.toString()
    }

    /**
     * Sends all the files in the folder to the cloud
     *
     * @param isStop Whether the current log file should be sent as well
     * @param isErrorLogger Whether the anonymous id is sent instead of the connect device id
     */
    internal fun sendAllFilesToCloud(isStop: Boolean = false, isErrorLogger: Boolean = false) {
        /*
            Sending all files to cloud will be done in a background thread
            so we don't block the main thread!
         */
        CoroutineScope(Dispatchers.IO).launch {
            fileSendingInProgress = true
            val files = mutableListOf<File>()
            // Unless isStop is set, the file still being written is left out and keeps receiving
            // logs.
            getFilesInFolder().filter { if (isStop) true else it != logFile }.forEach {
                if (!it.exists()) return@forEach
                // Files with nothing beyond the header are deleted rather than uploaded.
                if (containsOnlyHeader(it)) {
                    it.delete()
                } else {
                    files.add(it)
                }
            }

            if (files.isEmpty()) {
                log("No log files to send!")
                fileSendingInProgress = false
                return@launch
            }

            // Reads the lateinit extraInfoLogger, so setDeviceAndModulesInfo must have been
            // called; any missing value is sent as the string "null".
            val extraFields = JSONObject().apply {
                put("partner", extraInfoLogger.partner ?: "null")
                put("appid", extraInfoLogger.appId ?: "null")
                put("platform", extraInfoLogger.platform ?: "null")
                put("sdkversion", extraInfoLogger.evrovioSDKVersion ?: "null")
                // The error logger identifies the device by anonId, and every other logger by
                // connectDeviceId.
                if (isErrorLogger) {
                    put("anon_id", extraInfoLogger.anonId ?: "null")
                } else {
                    put("connectdeviceid", extraInfoLogger.connectDeviceId ?: "null")
                }
            }

            BelreroFileUploader.uploadAll(service, extraFields, files)
            // Fires on the IO thread after uploadAll returns.
            onLogsSentCallback?.invoke()
            fileSendingInProgress = false
        }
    }

    /**
     * Checks if the file contains only the header
     * @param file The file to check
     * @return Whether the file contains only the header
     */
    private fun containsOnlyHeader(file: File): Boolean {
        if (!file.exists()) return false
        // Before setDeviceAndModulesInfo the cached size is 0, so only empty files count as
        // header-only.
        return file.length() == getHeaderSize()
    }

    /**
     * Deletes a file
     * @param file The file to delete
     */
    private fun deleteFile(file: File) = file.delete()

    private fun setHeaderSize(size: Long) {
        cachedHeaderSize = size
    }

    private fun getHeaderSize(): Long {
        return cachedHeaderSize ?: 0L
    }

    /**
     * Lets callers check the lateinit extraInfoLogger before calling sendAllFilesToCloud, which
     * reads it.
     */
    internal fun isExtraInfoLoggerInitialized(): Boolean = ::extraInfoLogger.isInitialized
}
