/*
 * Runs an Android VPN service that keeps a tunnel adapter connected, rebuilds it when the
 * monitored network changes, and reports status to a bound client over a Messenger. A client binds
 * with a non-VPN action and gets a Messenger whose handler runs on the main looper. The replyTo of
 * each incoming message becomes the reply channel; outgoing messages are queued while no channel
 * is set and are flushed after the next handled message. onStartCommand builds the config, goes
 * foreground, starts a ConnectionMonitor and launches restartVpn, and network-connected callbacks
 * launch it again. Tunnel work runs on one daemon thread through serviceScope, and stopping ends
 * with stopSelf on main.
 */
package com.lantavia.webprotectiondns.sdk.internal.service.tunnel

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import androidx.core.app.ServiceCompat
import com.bd.android.shared.notifications.NotificationsUtils
import com.lantavia.evrovio.sdk.core.EvroVioForegroundNotification
import com.lantavia.webprotectiondns.sdk.commands.TunnelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import evrovio.ExtraKey
import app.tunnel.ConnectionMonitor
import app.tunnel.IpVersion
import logging.Logger
import tunnel.TunnelConfig
import tunnel.VpnAdapter
import traffic.events.WpTunnelEvent
import platform.AndroidVersion

class FentaRelVPNService : VpnService(), ConnectionMonitor.Listener {

    /**
     * Lazy, so the main-looper handler is built only on first use; onBind hands out its binder for
     * every non-VPN intent.
     */
    val handlerMessenger: Messenger by lazy {
        createHandlerMessenger()
    }

    /**
     * A single shared recipient, so unlinkToDeath removes the same object that linkToDeath
     * registered.
     */
    private val deathRecipient = IBinder.DeathRecipient { onBinderDied() }

    private var replyMessenger: Messenger? = null
    private var replyBinder: IBinder? = null
    /**
     * Holds messages produced while no reply channel is set. They are flushed in order after the
     * next handled message and are dropped when the channel fails or the service is destroyed.
     */
    private val pendingMessages = mutableListOf<Message>()

    /**
     * Held by onStartCommand and onDestroy around monitor replacement and teardown.
     */
    private val lock = Any()
    private var vpnController: ConnectionMonitor? = null
    private var tunnelAdapter: VpnAdapter? = null
    var adapterConfig: TunnelConfig? = null
        private set

    /**
     * Holds the last event from ConnectionMonitor. createVpnBuilder reads it to choose underlying
     * networks, and it is cleared on disconnect.
     */
    var underlyingNetworks: ConnectionMonitor.NetworkChangeEvent? = null
        private set

    /**
     * Once signalStopService sets this, network-connected callbacks no longer launch restartVpn;
     * nothing here resets it.
     */
    private var stopRequested: Boolean = false
    private val supervisorJob = SupervisorJob()
    /**
     * Every coroutine from launchInScope runs on this one thread, and the daemon flag keeps it
     * from holding the process alive.
     */
    private val ioDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "GoTunnelThread").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the others.
     */
    private val serviceScope = CoroutineScope(ioDispatcher + supervisorJob)

    override fun onBind(intent: Intent): IBinder? {
        // The system binds with SERVICE_INTERFACE and must get VpnService's own binder; any other
        // action gets the client Messenger.
        return if (intent.action == SERVICE_INTERFACE) {
            super.onBind(intent)
        } else {
            Logger.debug(TAG, "onBind from controller}")
            handlerMessenger.binder
        }
    }

    inner class IncomingHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            Logger.debug(TAG, "Handling message ${msg.what} in service=${msg.replyTo}")
            // Registered before dispatch, so replies produced while this message is handled go to
            // its sender.
            registerReplyMessenger(msg)

            when (msg.what) {
                3 -> {
                    signalStopService()
                }

                5 -> {
                    // A message without the list is ignored. The early return also skips the
                    // pending-message flush below.
                    val firewallApps = msg.data.getStringArrayList("wp.tunnel.firewall.apps")?.toSet() ?: run {
                        Logger.debug(TAG, "Firewall Apps Changed but no apps params on message")
                        return
                    }
                    adapterConfig?.replaceFirewallApps(firewallApps)
                }

                6 -> {
                    this@FentaRelVPNService.launchInScope { tunnelAdapter?.updateDohUrl() }
                }

                7 -> {
                    this@FentaRelVPNService.launchInScope { tunnelAdapter?.clearCache() }
                }

                else -> super.handleMessage(msg)
            }
            // Flushes queued messages once a channel exists. If a send throws, the channel is
            // dropped and the rest of the queue is discarded, not retried.
            replyMessenger?.let { messenger ->
                try {
                    pendingMessages.forEach { messenger.send(it) }
                    pendingMessages.clear()
                } catch (e: Exception) {
                    Logger.warn(TAG, "Reply messenger dead while flushing pending: ${e.message}")
                    unlinkReplyBinder()
                    replyMessenger = null
                    pendingMessages.clear()
                }
            }
        }
    }

    override fun onDestroy() {
        Logger.debug(TAG, "WPService onDestroy")
        synchronized(lock) {
            closeController()
            // OFF is sent before the reply state is cleared, so a connected client can still
            // receive it. Anything still queued afterwards is discarded.
            sendTunnelStatus(TunnelStatus.OFF)
            unlinkReplyBinder()
            replyMessenger = null
            pendingMessages.clear()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    Logger.trace("Stopping VPN Profile")
                    val vpnManager = getSystemService(VPN_MANAGEMENT_SERVICE) as VpnManager
                    vpnManager.stopProvisionedVpnProfile()
                    vpnManager.deleteProvisionedVpnProfile()
                } catch (e: SecurityException) {
                    Logger.error(TAG, "Error stopping vpn profile=${e.message}")
                }
            }
            // DETACH leaves the notification on screen after the service leaves the foreground
            // state.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        }
        launchInScope { stopVpnAdapter() }.invokeOnCompletion {
            supervisorJob.cancel()
            ioDispatcher.close()
        }
    }

    /**
     * Reports OFF, stops the adapter on the tunnel thread and stops network monitoring; stopSelf is not
     * called here.
     */
    override fun onRevoke() {
        super.onRevoke()
        Logger.debug(TAG, "WPService onRevoke")
        sendTunnelStatus(TunnelStatus.OFF)
        launchInScope { stopVpnAdapter() }
        closeController()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If TunnelConfig.create returns null, only this start id is stopped and the service is
        // not restarted.
        adapterConfig = TunnelConfig.fromBundle(this, intent?.extras)
        if (adapterConfig == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        Logger.debug(TAG, "WPService onStartCommand=$intent")

        // Posted after the null check because the notification comes from the new config.
        startForegroundNotification()
        synchronized(lock) {
            // Any previous monitor is stopped first, so repeated starts keep a single monitor.
            closeController()
            vpnController = ConnectionMonitor(this, this).also { it.start() }
            sendTunnelStatus(TunnelStatus.ON)
            this.launchInScope {
                restartVpn()
            }
        }
        // The same intent extras are redelivered after a process restart, so the config can be
        // rebuilt.
        return START_REDELIVER_INTENT
    }

    private fun createHandlerMessenger(): Messenger {
        val mainLooper = Looper.getMainLooper()
        return Messenger(IncomingHandler(mainLooper))
    }

    private fun onBinderDied() {
        // Binder death is reported off the main thread; clear the reply state on main.
        Handler(Looper.getMainLooper()).post { clearReplyState() }
    }

    private fun clearReplyState() {
        replyMessenger = null
        replyBinder = null
        pendingMessages.clear()
    }

    /**
     * A message without replyTo clears the channel, so later output is queued. A messenger on the
     * already-linked binder only replaces the reference. A new binder is linked to death first; if
     * linking fails, the channel stays unset and the old binder is already unlinked.
     */
    private fun registerReplyMessenger(msg: Message) {
        val messenger = msg.replyTo
        if (messenger == null) {
            unlinkReplyBinder()
            replyMessenger = null
            return
        }

        val binder = messenger.binder
        if (binder == replyBinder) {
            replyMessenger = messenger
            return
        }

        unlinkReplyBinder()

        try {
            binder.linkToDeath(deathRecipient, 0)
        } catch (e: RemoteException) {
            Logger.warn(TAG, "linkToDeath failed: ${e.message}")
            replyMessenger = null
            return
        }

        replyBinder = binder
        replyMessenger = messenger
    }

    private fun unlinkReplyBinder() {
        val binder = replyBinder ?: return
        try {
            binder.unlinkToDeath(deathRecipient, 0)
        } catch (e: Exception) {
            Logger.warn(TAG, "unlinkToDeath: ${e.message}")
        }
        replyBinder = null
    }

    /**
     * Sends at once when a channel exists. Otherwise, or if the send throws, the message waits for
     * the next flush in IncomingHandler. Calls from other threads are posted to the main looper.
     */
    fun replyOrQueue(message: Message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { replyOrQueue(message) }
            return
        }
        val r = replyMessenger
        if (r == null) {
            pendingMessages.add(message)
            return
        }
        try {
            r.send(message)
        } catch (e: Exception) {
            Logger.warn(TAG, "Reply messenger no longer valid: ${e.message}")
            unlinkReplyBinder()
            replyMessenger = null
            pendingMessages.add(message)
        }
    }

    fun sendEvent(event: WpTunnelEvent) {
        val message = Message.obtain(null, 4)
        // Only the event's string form is sent, so the receiver gets text rather than the object.
        val data = Bundle().apply { putString("wp.tunnel.event", event.toString()) }
        message.data = data
        replyOrQueue(message)
    }

    fun sendTunnelStatus(status: TunnelStatus) {
        val message = Message.obtain(null, 2)
        val data = Bundle().apply { putString("wp.tunnel.service.status", status.name) }
        message.data = data
        Logger.debug(TAG, "Sending update for tunnel status=$message -> messenger=${replyMessenger}")
        replyOrQueue(message)
    }

    private fun sendStatusUpdate() {
        val message = Message.obtain(null, 3)
        Logger.debug(TAG, "Sending update for tunnel status=$message -> messenger=${replyMessenger}")
        replyOrQueue(message)
    }

    fun launchInScope(block: suspend () -> Unit): Job {
        return serviceScope.launch { block() }
    }

    /**
     * Every connect event triggers a full adapter rebuild unless a stop has begun.
     */
    override fun onNetworkConnected(networks: ConnectionMonitor.NetworkChangeEvent) {
        this.underlyingNetworks = networks
        if (!stopRequested) {
            this.launchInScope {
                restartVpn()
            }
        }
    }

    override fun onNetworkDisconnected() {
        Logger.log("#onNetworkDisconnected: Underlying networks set to null, controller-state set to failing")
        // Null makes the VPN follow the system default network. Clearing the cached event also
        // makes the next builder pass null.
        setUnderlyingNetworks(null)
        underlyingNetworks = null
    }

    fun startForegroundNotification() {
        val config = adapterConfig
        val foregroundNotification: EvroVioForegroundNotification? = config?.notification

        // When the config has no notification, ID 10000 and the shared foreground-service
        // notification are used.
        val notificationId = foregroundNotification?.id ?: 10000
        val notification = foregroundNotification?.getNotification(this)
            ?: NotificationsUtils.getForegroundServicesNotification(this, ExtraKey.FOREGROUND).build()

        // From Android 14 a foreground service type is required, so special-use is passed there
        // and 0 before.
        ServiceCompat.startForeground(
            this, notificationId, notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        )
    }

    /**
     * Builds and connects a new adapter before replacing the current one. If the new one has no
     * tun descriptor or fails to connect, a previous adapter that still reports connected is kept.
     * Without one, the service stops.
     */
    private suspend fun restartVpn() {
        try {
            val previousAdapter = this.tunnelAdapter

            val newAdapter = VpnAdapter.create(this)
            val isConnected = connectTunnel(newAdapter)

            val tunFd = newAdapter?.tunFd
            if (tunFd == null || !isConnected) {
                Logger.debug(TAG, "cannot restart-vpn. tunFd=$tunFd | result=$isConnected")
                if (previousAdapter != null && previousAdapter.isConnected()) {
                    this.tunnelAdapter = previousAdapter
                } else {
                    signalStopService()
                }
                newAdapter?.disconnectTunnel()
                tunFd?.close()
                return
            }
            this.tunnelAdapter = newAdapter
            newAdapter?.updateLink(tunFd, IpVersion.IPv4.value())
            previousAdapter?.disconnectTunnel()
            previousAdapter?.tunFd?.close()
        } catch (e: InvalidTunnelConfigException) {
            Logger.debug(TAG, "InvalidTunnelConfigException:" + e.message)
        } catch (e: Exception) {
            Logger.error(TAG, "Error restarting VPN: ${e.message}")
        }
    }

    /**
     * Returns false for a null adapter or when connectTunnel throws; the inner return leaves with
     * the adapter's own result.
     */
    private suspend fun connectTunnel(adapter: VpnAdapter?): Boolean {
        return adapter?.let {
            try {
                return adapter.connectTunnel()
            } catch (err: Exception) {
                Logger.error(TAG, "err new vpn-adapter: ${err.message}")
            }
            false
        } ?: false
    }

    /**
     * Queued on the tunnel thread behind earlier launched work. stopSelf is switched to the main
     * dispatcher.
     */
    fun signalStopService() {
        launchInScope {
            stopRequested = true
            stopVpnAdapter()
            sendStatusUpdate()
            withContext(Dispatchers.Main) {
                stopSelf()
            }
        }
    }

    /**
     * A null adapter makes this a no-op. Otherwise it disconnects, closes the tun descriptor, then
     * clears the field.
     */
    private suspend fun stopVpnAdapter() {
        tunnelAdapter?.also {
            it.disconnectTunnel()
            tunnelAdapter?.tunFd?.close()
            tunnelAdapter = null
            Logger.info(TAG, "Stop vpn adapter/controller")
        }
    }

    suspend fun clearDnsCache() {
        tunnelAdapter?.clearCache()
    }

    fun closeController() {
        vpnController?.stop()
        vpnController = null
    }

    /**
     * The cached event picks the underlying networks. No event, or one that uses the default
     * network, gives null. Otherwise its networks are passed, or an empty array when it lists
     * none.
     */
    fun createVpnBuilder(): Builder {
        val builder = Builder()
            .setSession(AndroidVersion.matcher.sessionName(applicationContext))
            .setMtu(1500)
            .allowBypass()

        var vpnBuilder = builder
        underlyingNetworks?.takeIf { !it.useActive() }?.let { event ->
            val nonEmptyNetworks = event.networks().toList()
            if (nonEmptyNetworks.isNotEmpty()) {
                vpnBuilder.setUnderlyingNetworks(nonEmptyNetworks.toTypedArray())
            } else {
                vpnBuilder.setUnderlyingNetworks(emptyArray())
            }
        } ?: run {
            vpnBuilder.setUnderlyingNetworks(null)
        }

        // On platforms the matcher reports as legacy metered, the VPN is marked unmetered.
        if (AndroidVersion.matcher.isLegacyMetered()) vpnBuilder.setMetered(false)

        try {
            // Whitelisted packages are excluded unless the matcher says to skip exclusions, and
            // the service's own package is excluded after them. A whitelisted package that is not
            // installed is skipped.
            if (!AndroidVersion.matcher.shouldSkipExclusions(this)) {
                adapterConfig?.let { config ->
                    config.whitelistedApps?.forEach { packageName ->
                        try {
                            vpnBuilder = vpnBuilder.addDisallowedApplication(packageName)
                            Logger.log("Excluded package - $packageName")
                        } catch (e: PackageManager.NameNotFoundException) {
                            Logger.logError("cannot exclude package - $packageName")
                        }
                    }
                }
            }
            vpnBuilder.addDisallowedApplication(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logError("cannot exclude the dns proxy app")
        }

        return vpnBuilder
    }

    /**
     * Null before the first start and after closeController.
     */
    fun getVpnControllerOrNull() = vpnController

    companion object {
        private const val TAG = "FentaRelVPNService"

    }
}
