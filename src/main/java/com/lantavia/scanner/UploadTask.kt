/*
 * Uploads the samples queued in the upload table, one at a time on a background thread: each row
 * goes to the "apk-reaper" service through uploadResponseCoroutine with the upload config as the
 * connect source, and is removed from the table once the cloud accepted it (status 200). A start
 * while an upload runs is ignored.
 */
package com.lantavia.scanner

import android.content.Context
import com.bd.android.shared.BDUtils
import com.lantavia.scanner.belrero.DBBelreroAdapter
import json.JsonObjectWrapper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class UploadTask(
    private val context: Context,
    private val dbAdapter: DBBelreroAdapter,
    private val uploadConfig: JSONObject
) {
    private val running = AtomicBoolean(false)

    fun startUpload() {
        if (!running.compareAndSet(false, true)) {
            return
        }
        Thread {
            try {
                dbAdapter.allPackages?.forEach { row ->
                    val path = Ref.ObjectRef<String>().apply { element = row.pkgname }
                    val params = JSONObject()
                        .put("is_file", row.isFile)
                        .putOpt("bundle_id", row.bundleId)
                        .put("force", row.force)
                    val response = runBlocking {
                        uploadResponseCoroutine(path, JsonObjectWrapper(uploadConfig.toString()), params)
                    }
                    if (response.status == 200) {
                        dbAdapter.deletePackage(row.pkgname)
                    } else {
                        BDUtils.logDebugError("BELRERO", "upload of ${row.pkgname} failed: ${response.status} ${response.error}")
                    }
                }
            } finally {
                running.set(false)
            }
        }.start()
    }
}
