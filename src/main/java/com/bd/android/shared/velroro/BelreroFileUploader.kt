/*
 * Uploads local files (log bundles) through the "belrero/manager" file service
 * (app/belrero/BelreroManager), signed with the connect source the login flow set once the
 * device was connected. A file the cloud took is deleted; one it refused stays for the next
 * upload.
 */
package com.bd.android.shared.velroro

import app.belrero.BelreroManager
import com.bd.android.shared.BDUtils
import json.JsonObjectWrapper
import org.json.JSONObject
import java.io.File

object BelreroFileUploader {

    private const val TAG = "BelreroFileUploader"

    @Volatile
    private var connectSource: JSONObject? = null

    @JvmStatic
    fun setConnectSource(source: JSONObject?) {
        connectSource = source
    }

    suspend fun uploadAll(service: String, extraFields: JSONObject, files: List<File>) {
        val source = connectSource?.let { JsonObjectWrapper(it.toString()) }
        for (file in files) {
            val response = BelreroManager.uploadFile(service, file.absolutePath, source, JsonObjectWrapper(extraFields.toString()))
            if (response.error == null) {
                file.delete()
            } else {
                BDUtils.logDebugError(TAG, "upload of ${file.name} failed: ${response.error.message}")
            }
        }
    }
}
