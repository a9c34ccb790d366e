/*
 * Saves event JSON strings as separate files in an app-private folder and later replays them to a
 * listener, then deletes them. storeEventJsonString writes one file per event.
 * readAndSendEventJsonStrings sends each matching file's text to the listener, deletes those files
 * and finally sends null. Both run on the IO dispatcher. The enabled flag, set by disable and
 * enable, only gates replay: while it is off, nothing is sent or deleted, but storing still works.
 */
package belbedex.storage

import android.content.Context
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class OfflineJsonFilesManager(private val context: Context) {

    private fun getEventsDirectory(): File {
        val myDir = File(context.filesDir, "chat-protection-evrovio-events")
        if (!myDir.exists()) {
            myDir.mkdir()
        }
        return myDir
    }

    private suspend fun storeJsonString(filePrefix: String, eventId: String, jsonString: String) {
        return withContext(Dispatchers.IO) {
            val hashCode = jsonString.hashCode().toString()
            // The name joins the prefix, event id, content hash and write time, so storing the
            // same event twice gives two files unless both writes share content and millisecond.
            val fileName = "${filePrefix}${eventId}-${hashCode}-${System.currentTimeMillis()}.json"

            val eventFile = File(getEventsDirectory(), fileName)
            FileWriter(eventFile).use { fw ->
                fw.write(jsonString)
            }
        }
    }

    internal suspend fun storeEventJsonString(eventId: String, jsonString: String) {
        DebugLogger.i(PLUGIN_TAG, "BelbeDexOfflineJsonFilesManager - storeEventJsonString")
        storeJsonString("chat-protection-evrovio-plugin-event", eventId, jsonString)
    }

    private suspend fun readAndSendJsonStrings(filePrefix: String, externalListener: (String?) -> Unit) {
        return withContext(Dispatchers.IO) {
            // This is checked once, so calling enable or disable during a replay does not change
            // the current pass.
            val acceptsEventType = acceptsEventType(filePrefix)
            val jsonFiles = getEventsDirectory().listFiles()
            if (jsonFiles != null) {
                for (jsonFile in jsonFiles) {
                    if (jsonFile.name.startsWith(filePrefix) && acceptsEventType) {
                        val text = jsonFile.readText()

                        delay(25)
                        externalListener.invoke(text)
                    }
                }

                // Files are deleted only after all of them have been delivered, so an exception
                // while reading leaves every file for a later replay.
                for (jsonFile in jsonFiles) {
                    if (jsonFile.name.startsWith(filePrefix) && acceptsEventType) {
                        jsonFile.delete()
                    }
                }
            }
            DebugLogger.i(PLUGIN_TAG, "BelbeDexOfflineJsonFilesManager - readAndSendJsonStrings - DONE")
            // The null call marks the end of the replay and is sent even when the folder is empty,
            // listFiles returns null or replay is disabled.
            externalListener.invoke(null)
        }
    }

    internal suspend fun readAndSendEventJsonStrings(externalListener: (String?) -> Unit) {
        DebugLogger.i(PLUGIN_TAG, "BelbeDexOfflineJsonFilesManager - readAndSendEventJsonStrings - START")
        readAndSendJsonStrings("chat-protection-evrovio-plugin-event", externalListener)
    }

    var enabled: Boolean = true
        private set

    private fun acceptsEventType(eventType: String?): Boolean {
        return enabled && eventType == "chat-protection-evrovio-plugin-event"
    }

    fun disable() {
        enabled = false
    }

    fun enable() {
        enabled = true
    }
}
