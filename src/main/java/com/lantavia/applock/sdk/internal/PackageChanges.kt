/*
 * Receives package install and removal broadcasts and keeps AppFilter's package list in step,
 * adding newly installed packages and dropping uninstalled ones. register and unregister share the
 * registered flag, so the single receiver object is never registered twice and never unregistered
 * while not registered. register must be called before any callbacks can arrive.
 */
package com.lantavia.applock.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import valriro.AppFilter

internal object PackageChanges: BroadcastReceiver() {
    private var registered: Boolean = false

    fun createIntentFilter(): IntentFilter {
        val result = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        result.addAction(Intent.ACTION_PACKAGE_CHANGED)
        result.addAction(Intent.ACTION_PACKAGE_REMOVED)
        result.addAction(Intent.ACTION_PACKAGE_REPLACED)
        // These broadcasts carry a package: URI, and a filter with no data scheme does not match
        // intents that carry data, so without this line nothing would be received.
        result.addDataScheme("package")
        return result
    }

    fun register(context: Context) {
        if (!registered) {
            ContextCompat.registerReceiver(
                context,
                PackageChanges,
                createIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            registered = true
        }
    }
    fun unregister(context: Context) {
        if (registered) {
            context.unregisterReceiver(PackageChanges)
            registered = false
        }
    }

    override fun onReceive(ctx: Context?, intent: Intent?) {
        fun handleAdded(pkg: String) {
            AppFilter.getInstance().addPackage(pkg)
        }

        fun handleRemoved(pkg: String) {
            AppFilter.getInstance().removePackage(pkg)
        }

        if (intent != null && ctx != null) {
            val action = intent.action
            val data = intent.dataString
            // A data string of exactly 8 characters, "package:" alone, passes this check and
            // yields an empty package name.
            if (action != null && data != null && data.length >= 8) {
                // strip the "package:" prefix
                val pkg = data.substring(8)
                if (action == Intent.ACTION_PACKAGE_ADDED) {
                    // During an app update the system sends REMOVED and then ADDED with REPLACING
                    // set to true; skipping both keeps the updated app in AppFilter.
                    if (!intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                        handleAdded(pkg)
                    }
                } else if (action == Intent.ACTION_PACKAGE_REMOVED) {
                    if (!intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                        handleRemoved(pkg)
                    }
                }
            }
        }

    }
}
