/*
 * Listens for package broadcasts and, when an app is fully uninstalled, removes its name from the
 * pending-scan list in PendingScanRepository. registerReceiver and unregisterReceiver toggle
 * isRegistered, so repeated calls do nothing. PendingScanRepository.create must have run before a
 * removal arrives, since onReceive calls getInstance.
 */
package com.lantavia.scanner.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.bd.android.shared.BDUtils
import com.lantavia.scanner.database.PendingScanRepository

object PackageChanges : BroadcastReceiver() {
    private var isRegistered: Boolean = false

    private val intentFilter: IntentFilter
        get() {
            val result: IntentFilter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
            result.addAction(Intent.ACTION_PACKAGE_REMOVED)
            // Package broadcasts carry a package: URI as data, so the filter needs this scheme to
            // match them.
            result.addDataScheme("package")

            return result
        }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) {
            BDUtils.logDebugDebug(TAG, "Intent or context is null, returning")
            return
        }

        val action: String? = intent.action
        val data: String? = intent.dataString

        if (action == null || data == null || data.length < PACKAGE_SCHEME_PREFIX_LENGTH) {
            BDUtils.logDebugDebug(TAG, "Action, data null or data string length too short, returning")
            return
        }

        // For example, package:com.example.app becomes com.example.app.
        val packageName: String = data.substring(PACKAGE_SCHEME_PREFIX_LENGTH) // remove "package:" prefix from data string

        // Additions pass the filter but are ignored here; only removals change the repository.
        if (action != Intent.ACTION_PACKAGE_REMOVED) {
            BDUtils.logDebugDebug(TAG, "Action is not package removed, returning")
            return
        }

        // An update sends a removal with EXTRA_REPLACING true while the app stays installed, so
        // the app keeps its pending entry.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            BDUtils.logDebugDebug(TAG, "Package replacement instead of removal, returning")
            return
        }

        PendingScanRepository.getInstance().deleteApp(packageName)
    }

    fun registerReceiver(context: Context) {
        if (isRegistered) {
            BDUtils.logDebugDebug(TAG, "Receiver already registered, returning")
            return
        }

        ContextCompat.registerReceiver(
            context,
            this,
            this.intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        isRegistered = true
    }

    fun unregisterReceiver(context: Context) {
        // The flag also keeps Context.unregisterReceiver from throwing for a receiver that is not
        // registered.
        if (!isRegistered) {
            BDUtils.logDebugDebug(TAG, "Receiver already stopped, returning")
            return
        }

        context.unregisterReceiver(this)
        isRegistered = false
    }

    private val TAG: String = "PackageChangesScanReceiver"
    private val PACKAGE_SCHEME_PREFIX_LENGTH: Int = 8
}
