/*
 * Holds push notification payloads as JSON files in their own private folder while offline.
 * storeEventJsonString saves each payload under a name built from a fixed prefix, the event id, a
 * hash of the text and the time. readAndSendEventJsonStrings passes every matching file's text to
 * a listener, deletes those files and ends with null. The enabled flag controls only this
 * read-and-delete pass.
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

class PushNotificationsOfflineJsonFilesManager(private val context: Context) {
  private var enabled = true

  private val eventsDir: File
    get() {
      val dir = File(context.filesDir, "push-notifications")
      if (!dir.exists()) dir.mkdir()
      return dir
    }

  suspend fun storeJsonString(filePrefix: String, eventId: String, jsonString: String) {
    withContext(Dispatchers.IO) {
      val jsonHash = jsonString.hashCode().toString()
      val timeMillis = System.currentTimeMillis()
      // Two payloads with the same id and text stored in the same millisecond get the same name,
      // and the later write replaces the earlier file.
      val eventFileName = "$filePrefix$eventId-$jsonHash-$timeMillis.json"
      val file = File(eventsDir, eventFileName)
      FileWriter(file).use {
        it.write(jsonString)
      }
    }
  }

  suspend fun storeEventJsonString(eventId: String, jsonString: String) {
    DebugLogger.i(PLUGIN_TAG, "PushNotificationsOfflineJsonFilesManager - storeEventJsonString")
    storeJsonString("push-notification-evrovio-plugin", eventId, jsonString)
  }

  suspend fun readAndSendJsonStrings(
    filePrefix: String,
    externalListener: ((String?) -> Unit),
  ) {
    withContext(Dispatchers.IO) {
      // Any prefix other than "push-notification-evrovio-plugin", or a disabled manager, leaves
      // every file in place.
      val isAccepted = isAcceptedPrefix(filePrefix)
      val files = eventsDir.listFiles()
      // Files are matched by name prefix only, so any name that starts with filePrefix counts.
      files?.filter { it.name.startsWith(filePrefix) }
        ?.forEach {
          if (isAccepted) {
            val jsonString = it.readText()
            // Each payload is sent 25 ms after the one before, so ten files take at least 250 ms.
            delay(25)
            externalListener(jsonString)
          }
        }
      // Deletion waits until every text has been sent, so if the listener throws, all the files
      // stay on disk.
      files?.filter {
        it.name.startsWith(filePrefix)
      }
        ?.forEach {
          if (isAccepted) {
            it.delete()
          }
        }

      DebugLogger.i(
        PLUGIN_TAG,
        "PushNotificationsOfflineJsonFilesManager - readAndSendJsonStrings - DONE",
      )
      // Tells the listener that no more payloads will come in this pass.
      externalListener(null)
    }
  }

  suspend fun readAndSendEventJsonStrings(externalListener: ((String?) -> Unit)) {
    DebugLogger.i(
      PLUGIN_TAG,
      "PushNotificationsOfflineJsonFilesManager - readAndSendEventJsonStrings - START",
    )
    readAndSendJsonStrings("push-notification-evrovio-plugin", externalListener)
  }

  private fun isAcceptedPrefix(filePrefix: String): Boolean {
    return enabled && filePrefix == "push-notification-evrovio-plugin"
  }

  fun disable() {
    enabled = false
  }

  fun enable() {
    enabled = true
  }

  companion object
}
