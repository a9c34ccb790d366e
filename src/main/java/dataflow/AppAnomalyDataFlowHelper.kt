/*
 * Keeps app anomaly events that arrive while no Dart listener is there as JSON files in an
 * app-private folder, one file per event, and hands them back once the foreground flow returns,
 * deleting them after all were delivered. Replay happens only in the foreground flow;
 * onBackgroundDataFlow and onForegroundDataFlow switch it.
 */
package dataflow

import android.content.Context
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppAnomalyDataFlowHelper(private val context: Context) {

    @Volatile
    private var foreground = false

    private fun getEventsDirectory(): File {
        val dir = File(context.filesDir, "app-anomaly-evrovio-events")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    suspend fun saveEvent(eventName: String, eventJson: String) {
        withContext(Dispatchers.IO) {
            val fileName = "$eventName-${eventJson.hashCode()}-${System.currentTimeMillis()}.json"
            File(getEventsDirectory(), fileName).writeText(eventJson)
        }
    }

    suspend fun consumeStoredEvents(listener: (String?) -> Unit) {
        withContext(Dispatchers.IO) {
            if (foreground) {
                val files = getEventsDirectory().listFiles()?.sortedBy { it.lastModified() } ?: emptyList()
                for (file in files) {
                    listener(file.readText())
                }
                files.forEach { it.delete() }
            }
            DebugLogger.i(PLUGIN_TAG, "AppAnomalyDataFlowHelper - consumeStoredEvents - DONE")
            listener(null)
        }
    }

    fun onBackgroundDataFlow() {
        foreground = false
    }

    fun onForegroundDataFlow() {
        foreground = true
    }
}
