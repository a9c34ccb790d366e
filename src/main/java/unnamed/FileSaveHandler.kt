/*
 * Copies a file from a local path into the shared Downloads collection through MediaStore, on API
 * level 29 and above. handleMethodCall maps the method name to a SaveMethod and, on a new enough
 * device, passes the file name and path arguments to saveToDownloads. saveToDownloads inserts a
 * MediaStore record, streams the source file into it and answers the result. On older devices the
 * call is reported as not handled.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.annotation.RequiresApi
import filesave.SaveMethod
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import yw.ActivityPlugin

class FileSaveHandler: ActivityPlugin {
    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        channel: MethodChannel?
    ): Boolean {
        // Unknown method names return false before any version check.
        val method = SaveMethod.findByMethodName(call.method) ?: return false
        when(method) {
            SaveMethod.SAVE_FILE_TO_DOWNLOADS_WITH_MEDIA_STORE -> {
                // MediaStore.Downloads and RELATIVE_PATH exist only from API 29, so older devices
                // return false and the result is not answered here.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveToDownloads(
                        context = activity,
                        result = result,
                        fileName = call.argument<Any>(
                            "fileName"
                        ) as? String,
                        filePath= call.argument<Any>(
                            "filePath"
                        ) as? String
                    )
                    true
                } else false
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    fun saveToDownloads(
        context: Context,
        result: MethodChannel.Result,
        fileName: String?,
        filePath: String?
    ) {
        // Both values come from as? casts, so a missing or non-string argument ends here with an
        // error before anything is written.
        if (fileName == null || filePath == null) {
            result.error(
                "missingRequiredParams",
                "fileName and filePath are required in order save file to downloads",
                null
            )
            return
        }
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }

        val contentResolver = context.contentResolver
        // Declared outside the try so the catch block can reach the inserted record when a later
        // step fails.
        var uri: Uri? = null

        try {
            uri = contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                contentValues
            ) ?: throw IOException("Failed to create new MediaStore record.")

            // use closes the output stream even when copying throws, and success is only reported
            // after both streams have closed.
            contentResolver.openOutputStream(uri).use { outputStream ->
                if (outputStream == null) {
                    throw IOException("Failed to open output stream.")
                }

                // A missing or unreadable source file throws FileNotFoundException, an
                // IOException, so it goes through the same cleanup below.
                val sourceFile = File(filePath)

                FileInputStream(sourceFile).use { fileInputStream ->
                    fileInputStream.copyTo(outputStream)
                }
            }
            result.success(true)
        } catch (e: IOException) {
            // Remove the partially written record
            if (uri != null) {
                // uri is still null when the insert itself failed, and then there is nothing to
                // delete.
                contentResolver.delete(uri, null, null)
            }
            // Every IOException, whether from inserting, opening, reading or copying, is reported
            // with this one code and message.
            result.error(
                "genericError",
                "Failed to create new MediaStore record",
                null
            )
        }
    }

    companion object {

    }
}
