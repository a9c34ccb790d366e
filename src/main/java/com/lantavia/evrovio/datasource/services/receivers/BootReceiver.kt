/*
 * Starts EvrovioBackgroundService after device boot, a quick boot power on or an update of this
 * package. The service intent carries a fixed action plus the triggering system action in its
 * extras. A plain start is tried first. If that is refused, a foreground start is tried only when
 * notifications are enabled, the API level is O or later and PermanentNotificationDriver reports
 * that a permanent notification is required. A plain start is kept as the last resort. Every
 * failed start call is logged and swallowed.
 */
package com.lantavia.evrovio.datasource.services.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.os.bundleOf
import com.lantavia.evrovio.background_service.EvrovioBackgroundService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.notifications.PermanentNotificationDriver
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BootReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Koin resolves this lazily on first use, which happens only on the foreground start path.
     */
    private val permanentNotificationDriver by inject<PermanentNotificationDriver>()

    /**
     * Computed again on every read: it asks the driver and logs the answer.
     */
    private val isPermanentNotificationRequired: Boolean get() {
        val isPermanentNotificationRequired = permanentNotificationDriver.resolveIsPermanentNotificationRequired()
        DebugLogger.i(
            PLUGIN_TAG,
            "BootReceiver - canLaunchForegroundServiceWithNotification - isPermanentNotificationRequired: $isPermanentNotificationRequired"
        )
        return isPermanentNotificationRequired
    }

    /**
     * Written as an extension so it reads the caller's context. Any exception while getting or
     * querying NotificationManager counts as notifications disabled.
     */
    private val Context.areNotificationsEnabled: Boolean
        get() {
            val areNotificationsEnabled = try {
                val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.areNotificationsEnabled()
            } catch (e: Exception) {
                DebugLogger.w(
                    PLUGIN_TAG,
                    "BootReceiver - onReceive - Failed to evaluate if Notifications are Enabled: ${false}"
                )
                false
            }
            DebugLogger.i(
                PLUGIN_TAG,
                "BootReceiver - onReceive - areNotificationsEnabled: $areNotificationsEnabled"
            )
            return areNotificationsEnabled
        }

    /**
     * systemAction is the broadcast action that caused the start. It reaches the service under
     * ROOT_SYSTEM_ACTION so the service can tell which trigger started it.
     */
    private fun startBackgroundService(context: Context, systemAction: String) {
        val startEvrovioServicerIntent = Intent(context, EvrovioBackgroundService::class.java).apply {
            action = "ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED"
            putExtras(bundleOf("ROOT_SYSTEM_ACTION" to systemAction))
        }
        try {
            DebugLogger.i(PLUGIN_TAG, "BootReceiver - onReceive - call startService from background")
            context.startService(startEvrovioServicerIntent)
        } catch (e: Exception) {
            DebugLogger.w(
                PLUGIN_TAG,
                "BootReceiver - onReceive - Failed to call startService from background - error: $e"
            )
            // Background start was refused: try a foreground start when a notification can be shown, else retry
            if (context.areNotificationsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Reached only on O or later with notifications enabled. When the driver says no
                // permanent notification is required, nothing more is started after the failed
                // plain start.
                try {
                    if (!isPermanentNotificationRequired) {
                        DebugLogger.i(
                            PLUGIN_TAG,
                            "BootReceiver - onReceive - no call startForegroundService from background - permanent notification N/A"
                        )
                    } else {
                        DebugLogger.i(
                            PLUGIN_TAG,
                            "BootReceiver - onReceive - call startForegroundService from background - notifications ON"
                        )
                        context.startForegroundService(startEvrovioServicerIntent)
                    }
                } catch (e: Exception) {
                    DebugLogger.w(
                        PLUGIN_TAG,
                        "BootReceiver - onReceive - Failed to call startForegroundService from background - notifications ON - error: $e"
                    )
                    // Last resort after the foreground start failed: it retries the same plain
                    // start that was already refused once.
                    try {
                        context.startService(startEvrovioServicerIntent)
                    } catch (e: Exception) {
                        DebugLogger.w(
                            PLUGIN_TAG,
                            "BootReceiver - onReceive - Failed to call Fallback startService - from background - notifications ON - error: $e"
                        )
                    }
                }
            } else {
                // Below O, or with notifications off, the plain start is simply repeated once
                // more.
                try {
                    context.startService(startEvrovioServicerIntent)
                } catch (e: Exception) {
                    DebugLogger.w(
                        PLUGIN_TAG,
                        "BootReceiver - onReceive - Failed to call second Fallback startService - from background - notifications OFF - error: $e"
                    )
                }
            }
        }
    }

    /**
     * A null action, or any action not listed below, is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != null) {
            when (action) {
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                "android.intent.action.QUICKBOOT_POWERON" -> {
                    DebugLogger.i(PLUGIN_TAG, "BootReceiver - onReceive - intent action received: $action")
                    // The application context is used for the start calls and for the notification
                    // check.
                    startBackgroundService(context.applicationContext, action)
                }
            }
        }
    }
}
