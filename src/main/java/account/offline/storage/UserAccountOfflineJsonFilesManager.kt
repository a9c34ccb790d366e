/*
 * Saves JSON event strings as separate files in the app's private files directory and later
 * replays them to a listener. Each call to storeEventJsonString writes one new file.
 * readAndSendEventJsonStrings reads every matching file, passes each text to the listener, deletes
 * the files, and then sends null to mark the end. The enabled flag, set by enable and disable,
 * affects only replay: while it is off, no file is read or deleted, but the listener still gets
 * the final null, and storing still works.
 */
package account.offline.storage

import android.content.Context
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class UserAccountOfflineJsonFilesManager(private val context: Context) {
    private var enabled = true

    /**
     * Returns the events directory and creates it if it is missing, so every read and write goes
     * through this call.
     */
    private fun getStorageDir(): File {
        return File(context.filesDir, "user-account-evrovio-events").apply {
            if (!exists()) {
                mkdir()
            }
        }
    }

    private suspend fun storeJsonString(filePrefix: String, eventId: String, jsonString: String) {
        withContext(Dispatchers.IO) {
            val hashCode = jsonString.hashCode().toString()
            // The prefix is joined straight to the event id, followed by the content hash and the
            // write time, for example prefix + "42-" + hash + "-<millis>.json". Two stores of the
            // same event and content only share a name if they happen in the same millisecond.
            val fileName = "$filePrefix$eventId-$hashCode-${System.currentTimeMillis()}.json"
            val file = File(getStorageDir(), fileName)

            // use closes the writer even if write throws. A file with the same name is
            // overwritten.
            FileWriter(file).use { writer ->
                writer.write(jsonString)
            }
        }
    }

    suspend fun storeEventJsonString(eventId: String, jsonString: String) {
        DebugLogger.i(
            PLUGIN_TAG,
            "UserAccountOfflineJsonFilesManager - storeEventJsonString"
        )
        storeJsonString(PLUGIN_EVENT_JSON_FILE_PREFIX, eventId, jsonString)
    }

    private suspend fun readAndSendJsonStrings(
        filePrefix: String,
        externalListener: (jsonString: String?) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            // This is computed once per replay. When disabled, it is false, so neither filter
            // below matches any file.
            val isPluginEvent = isPluginEventType(filePrefix)
            val dir = getStorageDir()

            // listFiles returns null if the directory cannot be listed. In that case only the end
            // marker is sent.
            dir.listFiles()?.let { listOfFiles ->
                listOfFiles.filter {
                    it.name.startsWith(filePrefix) && isPluginEvent
                }.forEach { file ->
                    val jsonString = file.readText()
                    // Waits 25 ms before each delivery to space out the listener calls.
                    delay(25)
                    externalListener(jsonString)
                }

                // Files are deleted only after all of them have been delivered. If readText or the
                // listener throws partway through, every file stays for the next replay.
                listOfFiles.filter {
                    it.name.startsWith(filePrefix) && isPluginEvent
                }.forEach { it.delete() }
            }

            DebugLogger.i(
                PLUGIN_TAG,
                "UserAccountOfflineJsonFilesManager - readAndSendJsonStrings - DONE"
            )

            // null always ends the batch, even when no file was read.
            externalListener(null)
        }
    }

    suspend fun readAndSendEventJsonStrings(externalListener: (jsonString: String?) -> Unit) {
        DebugLogger.i(
            PLUGIN_TAG,
            "UserAccountOfflineJsonFilesManager - readAndSendEventJsonStrings - START"
        )
        readAndSendJsonStrings(PLUGIN_EVENT_JSON_FILE_PREFIX, externalListener)
    }

    fun disable() {
        enabled = false
    }

    fun enable() {
        enabled = true
    }

    private fun isPluginEventType(filePrefix: String): Boolean =
        enabled && filePrefix == PLUGIN_EVENT_JSON_FILE_PREFIX

    companion object {
        private const val PLUGIN_EVENT_JSON_FILE_PREFIX = "user-account-evrovio-plugin-event"
    }
}
