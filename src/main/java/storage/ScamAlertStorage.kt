/*
 * Holds scam alert events as JSON files in their own private folder while the app cannot take
 * them. storeEvent saves each event under a name built from a fixed prefix, the event name, a hash
 * of the text and the time. readStoredEvents passes every stored event's text to a listener in the
 * order of the file names, deletes those files and ends with null. pause and resume gate only this
 * read-and-delete pass; storing always works.
 */
package storage

import android.content.Context
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScamAlertStorage(private val context: Context) {
    @Volatile
    private var paused = false

    private val eventsDir: File
        get() {
            val dir = File(context.filesDir, "scam-alert-events")
            if (!dir.exists()) dir.mkdir()
            return dir
        }

    suspend fun storeEvent(eventName: String, jsonString: String) {
        withContext(Dispatchers.IO) {
            val eventFileName = "$FILE_PREFIX${System.currentTimeMillis()}-$eventName-${jsonString.hashCode()}.json"
            File(eventsDir, eventFileName).writeText(jsonString)
        }
    }

    suspend fun readStoredEvents(externalListener: (String?) -> Unit) {
        withContext(Dispatchers.IO) {
            if (!paused) {
                val files = eventsDir.listFiles()
                    ?.filter { it.name.startsWith(FILE_PREFIX) }
                    ?.sortedBy { it.name }
                    .orEmpty()
                files.forEach { externalListener(it.readText()) }
                // Deleted only once every text was sent, so a throwing listener leaves them all.
                files.forEach { it.delete() }
            }
            DebugLogger.i(PLUGIN_TAG, "ScamAlertStorage - readStoredEvents - DONE")
            externalListener(null)
        }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    companion object {
        private const val FILE_PREFIX = "scam-alert-evrovio-plugin"
    }
}
