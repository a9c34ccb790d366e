/*
 * Foreground service that keeps the lock screen working while apps are locked. On start it builds
 * the lock state, the ProcessViewsEngine and the ProviderDispatcher (accessibility or usage-stats
 * polling) and listens to screen-off (unlocks end) and Bluetooth link broadcasts (smart unlock).
 * Each new package in front becomes LOCKED_PACKAGE_FOREGROUND or NOT_LOCKED_PACKAGE_FOREGROUND for
 * the engine; a configuration change becomes CONFIG_CHANGED. ACTION_STOP, the last app unlocked or
 * the app lock feature not granted stops it.
 */
package com.lantavia.applock.sdk.internal

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.IBinder
import androidx.core.content.ContextCompat
import applock.AppLockService
import applock.engine.ExtraKey
import applock.engine.LockState
import applock.engine.ProcessViewsEngine
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import logging.Logger
import obdeno.ProviderDispatcher
import tracking.PackageListener
import valriro.AppLockManager

class PollingService : Service(), PackageListener {

    companion object {
        const val ACTION_START = "com.lantavia.applock.sdk.action.START_POLLING"
        const val ACTION_STOP = "com.lantavia.applock.sdk.action.STOP_POLLING"

        @JvmStatic
        fun log(tag: String, message: String) {
            Logger.d(tag, message)
        }
    }

    private var state: LockState? = null
    private var engine: ProcessViewsEngine? = null
    private var dispatcher: ProviderDispatcher? = null
    private var lastPackage: String? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> state?.onScreenOff()
                BluetoothDevice.ACTION_ACL_CONNECTED -> deviceAddress(intent)?.let { AppLockService.connectedBluetooth.add(it) }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> deviceAddress(intent)?.let { AppLockService.connectedBluetooth.remove(it) }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun deviceAddress(intent: Intent): String? =
        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = EvroVioProvider.evroVioForegroundNotification
        startForeground(notification.id, notification.getNotification(this))
        if (intent?.action == ACTION_STOP || !EvroVioSettings.getAppLockState() || AppLockService.lockedPackages().isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        start()
        return START_STICKY
    }

    private fun start() {
        if (dispatcher != null) return
        val lockState = LockState(this)
        val viewsEngine = ProcessViewsEngine(this, lockState)
        lockState.attach(viewsEngine)
        AppLockManager.getInstance().state = lockState
        state = lockState
        engine = viewsEngine
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        dispatcher = ProviderDispatcher(this, this).also { it.start() }
        log("al-PollingService", "started")
    }

    override fun forward(packageName: String) {
        if (packageName == lastPackage) return
        lastPackage = packageName
        state?.setForegroundPackage(packageName)
        if (AppLockService.isLocked(packageName)) {
            LockState.sendEvent(ExtraKey.EventType.LOCKED_PACKAGE_FOREGROUND, packageName)
        } else {
            LockState.sendEvent(ExtraKey.EventType.NOT_LOCKED_PACKAGE_FOREGROUND, packageName)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LockState.sendEvent(ExtraKey.EventType.CONFIG_CHANGED, null)
    }

    override fun onDestroy() {
        dispatcher?.let {
            it.stop()
            unregisterReceiver(receiver)
        }
        dispatcher = null
        engine?.let {
            it.destroy()
            it.foregroundTracker.release()
        }
        engine = null
        state?.detach()
        if (AppLockManager.getInstance().state === state) AppLockManager.getInstance().state = null
        state = null
        lastPackage = null
        super.onDestroy()
    }
}
