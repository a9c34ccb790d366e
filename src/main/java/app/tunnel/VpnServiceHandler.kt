/*
 * Starts a VPN tunnel service, binds to it and talks to it through Messenger messages. startTunnel
 * packs a snapshot of the current configuration into an Intent, starts the service and binds to
 * it. Once the connection arrives, MSG_START is sent. Replies come back through replyMessenger to
 * VpnHandler on the main looper, which updates VpnTunnelState, forwards tunnel events and unbinds
 * on MSG_CLOSED. The shared fields bound, serviceMessenger, tunnelType and tunnelState are read
 * and written from these callbacks without locking. A self-reposting task sends a traffic report
 * every two minutes while the tunnel is reported on.
 */
package app.tunnel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.internals.InternalEvroVio
import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.FentaRelVPNService
import connect.login.ConnectSessionState
import dns.servers.ConnectionManager
import dns.servers.DnsServerHolder
import app.dns.net.UrlServerProvider
import logging.Logger
import firewall.IdsManager
import firewall.IdsSettings
import apps.FirewallApps
import traffic.events.TrafficEventDispatcher
import traffic.events.WpTunnelEvent
import traffic.events.parseEvent
import java.util.concurrent.TimeUnit

object VpnServiceHandler {

	private const val LOG_TAG = "VPNServiceHandler"

	/**
	 * Message codes in msg.what; the service must use the same numbers, and MSG_CLOSED travels in
	 * both directions.
	 */
	private const val MSG_START = 1
	private const val MSG_TUNNEL_STATUS_UPDATE = 2
	private const val MSG_CLOSED = 3
	private const val MSG_TUNNEL_EVENT = 4
	private const val MSG_STOP = 6
	private const val MSG_TRAFFIC = 7

	/**
	 * Keys for the start Intent extras and reply Bundles; they must match the keys the service
	 * reads and writes.
	 */
	private const val KEY_TUNNEL_STATUS = "wp.tunnel.service.status"
	private const val KEY_TUNNEL_EVENT = "wp.tunnel.event"
	private const val KEY_WHITELISTED_APPS = "wp.tunnel.whitelisted.apps"
	private const val KEY_CONFIGURED_PRODUCT_ID = "wp.tunnel.product.id"
	private const val KEY_WHITELIST_ID = "wp.tunnel.whitelist.id"
	private const val KEY_DNS_IP_STRING = "wp.tunnel.dns.ip.string"
	private const val KEY_DOMAIN = "wp.tunnel.domain"
	private const val KEY_DOH_URL = "wp.tunnel.doh.url"
	private const val KEY_METADATA = "wp.tunnel.metadata"
	private const val KEY_IS_PARENTAL = "wp.tunnel.is.parental"
	private const val KEY_MODE = "wp.tunnel.mode"
	private const val KEY_DEVICE_ID = "wp.tunnel.device.id"
	private const val KEY_EXT_ID_2 = "wp.tunnel.ext.id.2"
	private const val KEY_FIREWALL_APPS = "wp.tunnel.firewall.apps"
	private const val KEY_NOTIFICATION_TUNNEL = "wp.tunnel.notification.tunnel"
	private const val KEY_LOGS_ENABLED = "wp.tunnel.logs.enabled"

	/**
	 * Null until onServiceConnected and again after a disconnect; while null, sendMessage drops
	 * messages without any error.
	 */
	private var serviceMessenger: Messenger? = null
	/**
	 * Set true only in onServiceConnected, not when bindService is called, and cleared by
	 * unbindService2.
	 */
	private var bound: Boolean = false
	private var parental = false

	/**
	 * Two minutes, which is 120000 ms, between traffic reports.
	 */
	private val REPORT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(2)

	/**
	 * Reported inside VpnTunnelState.On when the service says the tunnel is up.
	 */
	private var tunnelType = TunnelOwner.WEB_PROTECTION
	/**
	 * Reported inside VpnTunnelState.Off; setPausedState switches it between PAUSED and CLOSED.
	 */
	private var tunnelState = StopReason.CLOSED
	private val mainHandler = Handler(Looper.getMainLooper())
	private val trafficReporter: TrafficReportTask = TrafficReportTask()

	/**
	 * Attached as replyTo on every outgoing message, so the service's replies are handled by
	 * VpnHandler on the main thread.
	 */
	private val replyMessenger = Messenger(VpnHandler(Looper.getMainLooper()))

	class VpnHandler(looper: Looper) : Handler(looper) {

		override fun handleMessage(msg: Message) {

			Logger.debug(LOG_TAG, "Received message in app")

			when(msg.what) {
				MSG_TUNNEL_STATUS_UPDATE -> {

					val status: String? = msg.data?.getString(KEY_TUNNEL_STATUS)

					Logger.debug(LOG_TAG, "MSG_TUNNEL_STATUS_UPDATE status=$status")

					// Only the exact string "ON" counts as up; null or any other value sets the
					// Off state.
					if (status == "ON") {
						VpnTunnelState.setState(VpnTunnelState.On(tunnelType))
						// Starts the report loop at once; removeCallbacks below cancels the
						// pending repost and so stops the loop.
						mainHandler.post(trafficReporter)
					} else {
						VpnTunnelState.setState(VpnTunnelState.Off(tunnelState))
						mainHandler.removeCallbacks(trafficReporter)
					}
				}

				MSG_TUNNEL_EVENT -> {
					val serializedParams: String? = msg.data?.getString(KEY_TUNNEL_EVENT)
					val params: WpTunnelEvent? = serializedParams.parseEvent()

					Logger.debug(LOG_TAG, "Received tunnel event=$params")

					// Events that parse to null are logged and dropped without being dispatched.
					if (params == null) {
						Logger.debug(LOG_TAG, "Received MSG_TUNNEL_EVENT, but params are null")
						return
					}

					TrafficEventDispatcher.dispatch(params)
				}
				MSG_CLOSED -> {
					unbindService2()
				}

				else -> super.handleMessage(msg)
			}
		}
	}

	private val serviceConnection: TunnelServiceConnection = TunnelServiceConnection()

	internal class TunnelServiceConnection : ServiceConnection {
		// The start command is sent only after the binder arrives, so MSG_START always has a
		// messenger to go through.
		override fun onServiceConnected(name: ComponentName, binder: IBinder) {
			Logger.debug(LOG_TAG, "onServiceConnected: $name")

			bound = true
			serviceMessenger = Messenger(binder)

			sendStart()
		}

		override fun onServiceDisconnected(name: ComponentName) {
			Logger.debug(LOG_TAG, "onServiceDisconnected: $name")

			serviceMessenger = null
			// Unbinding also resets bound, so a later startTunnel can bind again.
			unbindService2()
		}
	}

	private fun bindService2() {

		// Skips binding when a connection is already live; BIND_AUTO_CREATE creates the service if
		// it is not running.
		if (bound) {
			return
		}

		val intent = Intent(EvroVioProvider.context, FentaRelVPNService::class.java)
		val result = EvroVioProvider.context
			.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

		Logger.debug(LOG_TAG, "bindService -> $result")
	}

	private fun unbindService2() {
		if (bound) {
			EvroVioProvider.context.unbindService(serviceConnection)
			bound = false
		}
	}

	fun isBound(): Boolean = bound

	/**
	 * Each call takes a fresh snapshot of the configuration from IdsManager, IdsSettings,
	 * FirewallApps and the session. The service itself is started through m2.a_2.q before binding,
	 * so MSG_START follows only after onServiceConnected.
	 */
	fun startTunnel(isParental: Boolean) {
		parental = isParental
		tunnelType = if (isParental) TunnelOwner.PCAAS else TunnelOwner.WEB_PROTECTION


		val evroVioProvider = EvroVioProvider

		val intent = Intent(evroVioProvider.context, FentaRelVPNService::class.java)

		intent.data

		intent.putStringArrayListExtra(
			KEY_WHITELISTED_APPS,
			ArrayList<String>(IdsManager.getWhitelistedApps())
		)

		intent.putExtra(KEY_CONFIGURED_PRODUCT_ID, IdsManager.getConfiguredProductId())
		intent.putExtra(KEY_WHITELIST_ID, IdsManager.getProductId())
		intent.putExtra(KEY_DNS_IP_STRING, getDnsIpString())
		intent.putExtra(KEY_DOMAIN, UrlServerProvider.nextServer(false))
		intent.putExtra(KEY_DOH_URL, "")
		intent.putExtra(KEY_METADATA, IdsManager.metaData ?: "")
		// This flag comes from ParentalState, not from the isParental argument, which sets only
		// parental and tunnelType.
		intent.putExtra(KEY_IS_PARENTAL, TunnelModeMapper.isParentalControlStarted)
		intent.putExtra(KEY_MODE, IdsSettings.getLastTunnelMode())
		intent.putExtra(KEY_DEVICE_ID, ConnectSessionState.deviceId())
		intent.putExtra(KEY_EXT_ID_2, InternalEvroVio.getExtId2())
		intent.putStringArrayListExtra(KEY_FIREWALL_APPS, ArrayList<String>(FirewallApps.firewallApps()))

		intent.putExtra(KEY_NOTIFICATION_TUNNEL, evroVioProvider.evroVioForegroundNotification)

		intent.putExtra(KEY_LOGS_ENABLED, Logger.getLogsEnabled())

		try {
			androidx.core.content.ContextCompat.startForegroundService(
				evroVioProvider.context,
				intent
			)

			bindService2()

		} catch (e: SecurityException) {
			Logger.error(LOG_TAG, "SecurityException when starting tunnel=" + e.message)
		}
	}

	fun getDnsIpString(): String {

		val dnsList: List<DnsServerHolder.StrongDnsServer> =
			IdsManager.profileListLiveData.value ?: return ""
		val ipString = StringBuilder()

		for (server in dnsList) {
			if (ipString.isEmpty()) ipString.append(server.address.hostAddress) else ipString
				.append(",")
				.append(server.address.hostAddress)
		}

		return ipString.toString()
	}

	fun setPausedState(isPause: Boolean) {

		// Set before the message is sent, so the Off status the service reports afterwards carries
		// the matching reason.
		tunnelState = if (isPause) {
			StopReason.PAUSED
		} else {
			StopReason.CLOSED
		}

		val message: Message = Message.obtain()
		message.what = MSG_CLOSED
		VpnController.resetTunnel()
		sendMessage(message)
	}

	private fun sendStart() {

		// Called from onServiceConnected, where bound is already true, so normally no bind happens
		// here.
		if (!bound) bindService2()

		val message: Message = Message.obtain()
		message.what = MSG_START

		sendMessage(message)
	}

	fun sendStop() {
		val message: Message = Message.obtain()
		message.what = MSG_STOP
		sendMessage(message)
	}

	fun sendTrafficRequest() {
		val message: Message = Message.obtain()
		message.what = MSG_TRAFFIC
		sendMessage(message)
	}

	fun sendMessage(msg: Message) {

		val id = msg.what
		// Message.getData creates an empty Bundle if there is none, so a bare message logs as
		// "[]".
		val data = msg.data.let { data ->
			data.keySet().map {
				"$it->${data[it]}"
			}
		}.toString()

		Logger.debug(LOG_TAG, "SendMessage with id=$id and data=$data")

		try {
			msg.replyTo = replyMessenger
			// Send failures such as a dead remote are caught and logged, so callers never see
			// them.
			serviceMessenger?.send(msg)
		} catch (e: Exception) {
			Logger.error(LOG_TAG, "sendMessage failed=" + e.message)
		}
	}

	/**
	 * Each run sends one report and queues itself again after REPORT_INTERVAL_MS on the main
	 * handler. It keeps going until a non-ON status removes it.
	 */
	internal class TrafficReportTask : Runnable {

		override fun run() {
			Logger.verbose(LOG_TAG, "Sending traffic report")
			ConnectionManager.sendTrafficReport()

			mainHandler.postDelayed(this, REPORT_INTERVAL_MS)
		}
	}
}
