/*
 * Uploads finished log files to the cloud's file store (belrero) under a service name, each with
 * the same extra fields (partner, app, platform, SDK version, device id) and the connect source of
 * the logged-in device. A file the cloud took is deleted, so it is not sent again; the others stay
 * for the next upload.
 */
package com.bd.android.shared.velroro

import app.belrero.BelreroManager
import json.JsonObjectWrapper
import org.json.JSONObject
import java.io.File

object BelreroFileUploader {

    /**
     * The API headers of the logged-in device (set at login and app connect); null before.
     */
    @Volatile
    private var connectSource: JSONObject? = null

    @JvmStatic
    fun setConnectSource(connectSource: JSONObject?) {
        this.connectSource = connectSource
    }

    /**
     * Uploads the files one after another and returns how many the cloud took.
     */
    suspend fun uploadAll(service: String, extraFields: JSONObject, files: List<File>): Int {
        val source = connectSource?.let { JsonObjectWrapper(it.toString()) }
        var uploaded = 0
        files.forEach { file ->
            val response = BelreroManager.uploadFile(service, file.path, source, JsonObjectWrapper(extraFields.toString()))
            if (response.status in 200..299 && response.error == null) {
                file.delete()
                uploaded++
            }
        }
        return uploaded
    }
}
