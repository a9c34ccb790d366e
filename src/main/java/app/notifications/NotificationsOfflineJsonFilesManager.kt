/*
 * Keeps notification payload JSON strings as one file each in a folder under the app's files
 * directory, so they can be handed over later. Storing writes a new file per payload, and all file
 * work runs on the IO dispatcher. Reading collects every non-blank matching file and passes the
 * list to the listener on the main thread. It then deletes those files and calls the listener with
 * null as a final signal. The folder is looked up again, and created if missing, every time it is
 * used.
 */
package app.notifications

import android.content.Context
import logging.Logger
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val ROOT_FOLDER_NAME = "evrovio-notifications-payload"
private const val NOTIFICATION_PAYLOAD_FILE_PREFIX = "evrovio-plugin-notification-payload-"

internal class NotificationsOfflineJsonFilesManager(private val context: Context) {
    private val payloadDirectory: File
        get() {
            val rootFolder = File(context.filesDir, ROOT_FOLDER_NAME)
            if (!rootFolder.exists()) {
                rootFolder.mkdir()
            }
            return rootFolder
        }

    internal suspend fun hasNotificationPayloadJsonData(): Boolean = withContext(Dispatchers.IO) {
        // A null result from listFiles (the folder can't be listed) counts as no data.
        payloadDirectory.listFiles()?.any { it.name.contains(NOTIFICATION_PAYLOAD_FILE_PREFIX) } ?: false
    }.also {
        Logger.d(TAG, "hasNotificationPayloadJsonData: $it")
    }

    private suspend fun readAndSendJsonStrings(filePrefix: String, externalListener: (List<String>?) -> Unit) {
        withContext(Dispatchers.IO) {
            val files = payloadDirectory.listFiles()
            val list = mutableListOf<String>()
            files?.filter { it.name.contains(filePrefix) }?.forEach { file ->
                val jsonString = file.readText()
                if (jsonString.isNotBlank()) {
                    list.add(jsonString)
                }
            }
            // The listener gets a list only if at least one file had text, but the null call below
            // always follows.
            if (list.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    externalListener(list)
                }
            }
            // Every matching file is deleted after delivery, blank ones included.
            files?.filter { it.name.contains(filePrefix) }?.forEach { it.delete() }
            withContext(Dispatchers.Main) {
                externalListener(null)
            }
        }
    }

    internal suspend fun readAndSendNotificationPayloadJsonStrings(listener: (List<String>?) -> Unit) {
        Logger.d(TAG, "readAndSendNotificationPayloadJsonStrings")
        readAndSendJsonStrings(NOTIFICATION_PAYLOAD_FILE_PREFIX, listener)
    }

    private suspend fun storeJsonString(filePrefix: String, jsonString: String) {
        withContext(Dispatchers.IO) {
            // Because the prefix already ends in a hyphen, names get a double hyphen, such as
            // prefix + "-" + hash + "-" + millis + ".json". Two identical payloads stored in the
            // same millisecond map to the same file.
            val file = File(payloadDirectory, "$filePrefix-${jsonString.hashCode()}-${System.currentTimeMillis()}.json")
            FileWriter(file).use { it.write(jsonString) }
        }
    }

    internal suspend fun storeNotificationPayloadJsonString(jsonString: String) {
        Logger.d(TAG, "storeNotificationPayloadJsonString")
        storeJsonString(NOTIFICATION_PAYLOAD_FILE_PREFIX, jsonString)
    }

    private companion object {
        val TAG: String = NotificationsOfflineJsonFilesManager::class.java.simpleName
    }
}
