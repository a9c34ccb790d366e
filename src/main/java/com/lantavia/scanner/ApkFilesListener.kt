/*
 * Watches the public Downloads folder for APK files written or moved there and, while the
 * on-download scan is on, scans each one; the results go to the BackgroundScans listeners.
 */
package com.lantavia.scanner

import android.content.Context
import android.os.Environment
import android.os.FileObserver
import java.io.File

class ApkFilesListener(private val directory: File) : FileObserver(directory, CLOSE_WRITE or MOVED_TO) {

    override fun onEvent(event: Int, path: String?) {
        if (path == null || !path.endsWith(".apk", ignoreCase = true) || !Scanner.isInitialized()) {
            return
        }
        val scanner = Scanner.getInstance()
        if (!scanner.onDownloadScanStatus) {
            return
        }
        scanner.scanDownloadedPackage(File(directory, path).absolutePath, object : IResponseScan {
            override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {
            }

            override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
                BackgroundScans.notifyListeners(resultScan, BackgroundScans.Source.DOWNLOAD)
            }
        })
    }

    companion object {
        private var listener: ApkFilesListener? = null

        @Synchronized
        fun registerApkFilesListener(context: Context) {
            if (listener != null) {
                return
            }
            listener = ApkFilesListener(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            ).also { it.startWatching() }
        }

        @Synchronized
        fun unregisterApkFilesListener() {
            listener?.stopWatching()
            listener = null
        }
    }
}
