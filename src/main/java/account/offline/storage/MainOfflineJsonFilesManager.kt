/*
 * Keeps main plugin events as JSON files in a private folder until they can be sent.
 * storeEventJsonString writes one file per event, and readAndSendEventJsonStrings later passes
 * each stored text to a listener and then deletes those files. A final null tells the listener the
 * pass is over, and disable stops reading and deleting.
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

class MainOfflineJsonFilesManager(private val context: Context) {
  /**
   * Checked only when reading, so disabling never stops storeJsonString from writing files.
   */
  private var enabled = true

  private val eventsDir: File
    get() {
      // The getter runs on every access and makes the folder again if it has gone missing.
      val dir = File(context.filesDir, "main-evrovio-events")
      if (!dir.exists()) dir.mkdir()
      return dir
    }

  suspend fun storeJsonString(filePrefix: String, eventId: String, jsonString: String) {
    withContext(Dispatchers.IO) {
      val jsonHash = jsonString.hashCode().toString()
      val timeMillis = System.currentTimeMillis()
      // For example, prefix "main-evrovio-plugin-event", eventId "7", text "a" (hash 97) and time
      // 1000 give "main-evrovio-plugin-event7-97-1000.json".
      val eventFileName = "$filePrefix$eventId-$jsonHash-$timeMillis.json"
      val file = File(eventsDir, eventFileName)
      FileWriter(file).use {
        it.write(jsonString)
      }
    }
  }

  suspend fun storeEventJsonString(eventId: String, jsonString: String) {
    DebugLogger.i(PLUGIN_TAG, "MainOfflineJsonFilesManager - storeEventJsonString")
    storeJsonString("main-evrovio-plugin-event", eventId, jsonString)
  }

  suspend fun readAndSendJsonStrings(
    filePrefix: String,
    externalListener: ((String?) -> Unit),
  ) {
    withContext(Dispatchers.IO) {
      // If this is false, no file is read or deleted, but the listener still gets the closing
      // null.
      val isAccepted = isAcceptedPrefix(filePrefix)
      val files = eventsDir.listFiles()
      files?.filter { it.name.startsWith(filePrefix) }
        ?.forEach {
          if (isAccepted) {
            val jsonString = it.readText()
            delay(25)
            externalListener(jsonString)
          }
        }
      // This reuses the listing taken before sending, so a file stored during the pass is kept for
      // the next one.
      files?.filter {
        it.name.startsWith(filePrefix)
      }
        ?.forEach {
          if (isAccepted) {
            it.delete()
          }
        }

      DebugLogger.i(PLUGIN_TAG, "MainOfflineJsonFilesManager - readAndSendJsonStrings - DONE")
      // Sent every time, even when no file matched.
      externalListener(null)
    }
  }

  suspend fun readAndSendEventJsonStrings(externalListener: ((String?) -> Unit)) {
    DebugLogger.i(PLUGIN_TAG, "MainOfflineJsonFilesManager - readAndSendEventJsonStrings - START")
    readAndSendJsonStrings("main-evrovio-plugin-event", externalListener)
  }

  private fun isAcceptedPrefix(filePrefix: String): Boolean {
    return enabled && filePrefix == "main-evrovio-plugin-event"
  }

  fun disable() {
    enabled = false
  }

  fun enable() {
    enabled = true
  }

  companion object
}
