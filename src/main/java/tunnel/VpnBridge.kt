/*
 * Implements the Bridge callbacks that the tunnel engine calls for logging, DNS, socket and flow
 * events, and turns each into a log line, an event sent through the VPN service, or a Mark,
 * PreMark or DNSOpts result. The flow callbacks preflow, inflow and flow parse the source and
 * destination host:port strings and fill in a missing uid through NetworkResolver. They then
 * return a mark whose pidcsv is "Base" or "Block" and, for inflow and flow, a random 8-character
 * connection id. flow also resolves the owning app, checks it against tunnelConfig.firewallApps
 * and, for allowed flows, posts connection and running-app events. protect, bind4 and bind6 act on
 * raw socket descriptors handed over by the engine, either protecting them from the VPN or binding
 * them to a reachable underlying network.
 */
package tunnel

import android.content.Context
import android.os.Build
import android.os.ParcelFileDescriptor
import app.dns.net.DomainParser
import app.dns.net.toStr
import app.tunnel.IpVersion
import app.tunnel.ServerRole
import appinfo.InstalledAppResolver
import backend.DNSOpts
import backend.DNSSummary
import backend.Gostr
import backend.ServerSummary
import backend.Tab
import com.bd.android.shared.BDUtils
import com.lantavia.webprotectiondns.sdk.commands.ConnectionInfo
import com.lantavia.webprotectiondns.sdk.internal.service.tunnel.FentaRelVPNService
import platform.AndroidVersion
import intra.Bridge
import intra.Mark
import intra.PreMark
import intra.SocketSummary
import logging.Logger
import net.telririx.NetworkResolver
import time.Clock
import transaction.TransactionStatus
import util.CollectionUtils
import util.IpAddressMatcher
import fentarel.events.ConnectionInfoEvent
import fentarel.events.ForwardRunningAppEvent
import fentarel.events.RemoteConnectionEvent
import fentarel.events.TunnelEvent.EventType
import java.io.IOException

/**
 * vpnService supplies the application context, event delivery, socket protection and the
 * underlying networks; of tunnelConfig, only firewallApps is read.
 */
internal class VpnBridge(
    private val vpnService: FentaRelVPNService,
    private val tunnelConfig: TunnelConfig,
) : Bridge {

    private val resolver = NetworkResolver(vpnService)
    /**
     * Holds this app's own uid, or -1 if the lookup fails. It is set once in init and read only by
     * preflow to fill isUidSelf.
     */
    private var uid = -1

    init {
        uid = resolveOwnUid()
    }

    /**
     * Finds this app's uid by its own package name; if no application info is found, the result is
     * -1.
     */
    private fun resolveOwnUid(): Int = InstalledAppResolver.getInstance(vpnService.applicationContext)
        .findApplicationInfo(vpnService.applicationContext.packageName)
        ?.uid
        ?: -1

    /**
     * Returns the received uid unless it is -1, in which case it asks NetworkResolver using the
     * connection's protocol and endpoints. For example, recdUid 10123 comes back unchanged, while
     * -1 on Android Q or later becomes whatever lookupUid reports.
     */
    private fun resolveUid(recdUid: Int, protocol: Int, srcIp: String?, srcPort: Int, dstIp: String?, dstPort: Int): Int {
        // Below Android Q no lookup is attempted, so a -1 uid stays -1 there.
        if (recdUid != -1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return recdUid
        }

        return resolver.lookupUid(
            protocol,
            srcIp,
            srcPort,
            dstIp,
            dstPort,
        )
    }

    override fun log(level: Int, m: Gostr?) {
        // A null or empty engine message produces no log line.
        val text = m.toStr() ?: return
        if (text.isEmpty()) return
        TunnelLogger.log("GoBridge", level, text)
    }

    override fun onDNSAdded(id: Gostr?) {
        Logger.debugWithTag("GoBridge", "onDnsAdded: $id")
    }

    override fun onDNSRemoved(id: Gostr?) {
        Logger.debugWithTag("GoBridge", "onDnsRemoved: $id")
    }

    override fun onDNSStopped() {
        Logger.debugWithTag("GoBridge", "onDnsStopped")
    }

    override fun onQuery(uidGostr: Gostr?, qdn: Gostr?, qtype: Long): DNSOpts {
        Logger.debugWithTag("GoBridge", "onQuery domain=" + qdn.toStr())
        return defaultDnsOpts()
    }

    override fun onProxiesStopped() {
        Logger.debugWithTag("GoBridge", "onProxiesStopped")
    }

    override fun onProxyAdded(id: Gostr?) {
        Logger.debugWithTag("GoBridge", "onProxyAdded: $id")
    }

    override fun onProxyRemoved(id: Gostr?) {
        Logger.debugWithTag("GoBridge", "onProxyRemoved: $id")
    }

    override fun onProxyStopped(id: Gostr?) {
        Logger.debugWithTag("GoBridge", "onProxyStopped: $id")
    }

    override fun onResponse(summary: DNSSummary?) {
        // A null summary is ignored. Otherwise the numeric status is mapped through
        // toTransactionStatus and passed on with the server address.
        if (summary == null) return
        val status = toTransactionStatus(summary.status)
        val serverIp = summary.server
        recordTransaction(status, serverIp)
    }

    override fun onUpstreamAnswer(smm: DNSSummary?, ipcsv: Gostr?): DNSOpts? {
        Logger.debugWithTag("GoBridge", "onUpstreamAnswer")
        return null
    }

    override fun onSocketClosed(socketSummary: SocketSummary?) {
        // Closed sockets to private addresses are skipped, so only remote targets produce an
        // OnSocketClosed event stamped with the current time.
        val sum = socketSummary ?: return
        if (IpAddressMatcher.isPrivateAddress(sum.target)) return
        vpnService.sendEvent(RemoteConnectionEvent(EventType.OnSocketClosed, sum.target, Clock.nowMillis()).toTunnelEvent())
    }

    override fun onSvcComplete(summary: ServerSummary?) {
    }

    override fun postFlow(m: Mark?) {
        Logger.debugWithTag("GoBridge", "onPostFlow")
    }

    override fun preflow(protocol: Int, uid: Int, src: Gostr?, dst: Gostr?): PreMark {
        var resolvedUid = uid
        // parseHostPort splits a "host:port" string into a pair: first is the host string and
        // second the integer port.
        val split = DomainParser.parseHostPort(src.toStr())
        val sourceIp = split.first
        val sourcePort = split.second
        val split2 = DomainParser.parseHostPort(dst.toStr())
        val destinationIp = split2.first
        val destinationPort = split2.second

        Logger.debugWithTag("GoBridge", "preflow - init: $resolvedUid, rcvd: $src & $dst, parsed: $split & $split2")

        if (resolvedUid == -1) {
            resolvedUid = resolveUid(resolvedUid, protocol, sourceIp, sourcePort, destinationIp, destinationPort)
        }

        Logger.debugWithTag("GoBridge", "preflow: $resolvedUid, $split, $split2")

        // PreMark carries the uid as a string, so -1 is sent as "-1" when resolution fails.
        val pm = PreMark()
        pm.uid = resolvedUid.toString()
        // compares against this app's own uid, not the received one
        pm.isUidSelf = resolvedUid == this.uid

        Logger.infoWithTag(
            "GoBridge",
            "preflow: returning ${pm.uid} for src: $split, dst: $split2, " +
                "isRethink? ${pm.isUidSelf}",
        )
        return pm
    }

    override fun protect(who: String?, fd: Long) {
        // Only descriptors tagged "Exit" are protected. Protecting them through VpnService keeps
        // their traffic out of the tunnel, and every other tag is left untouched.
        if (who != "Exit") return
        vpnService.protect(fd.toInt())
    }

    private fun recordTransaction(status: TransactionStatus, serverIp: String) {
        Logger.debug("Record Transaction: status as $status")
        if (status === TransactionStatus.COMPLETE && isEmptyIp(serverIp)) {
            return
        }
    }

    private fun isEmptyIp(serverIp: String?): Boolean =
        serverIp == null || serverIp.isEmpty()

    private fun isVpnDnsAddress(ip: String): Boolean {
        // Builds the tunnel's own DNS addresses from these templates through ServerRole.DNS.make;
        // the results are compared as plain strings.
        val dnsIpv4 = ServerRole.DNS.make("10.111.222.%d")
        val dnsIpv6 = ServerRole.DNS.make("fd66:f83a:c650::%d")

        // Because the version here is fixed to IPv4, the first branch is always taken and the
        // check reduces to comparing against dnsIpv4.
        val ipVersionForService = IpVersion.IPv4
        return when (ipVersionForService.id) {
            ipVersionForService.id -> ip == dnsIpv4
            IpVersion.IPv6.id -> ip == dnsIpv6
            IpVersion.IPv46.id -> ip == dnsIpv4 || ip == dnsIpv6
            else -> ip == dnsIpv4
        }
    }

    /**
     * 853 is the standard DNS-over-TLS port.
     */
    private fun isDnsOverTlsPort(port: Int): Boolean =
        port == 853

    /**
     * Returns a new empty Tab for every call, whatever its arguments.
     */
    override fun svcRoute(sid: String, pid: String, network: String, sipport: String, dipport: String): Tab = Tab()

    override fun inflow(protocol: Int, recvdUid: Int, src: Gostr?, dst: Gostr?): Mark {
        val split = DomainParser.parseHostPort(src.toStr())
        val sourceIp = split.first
        val sourcePort = split.second
        val split2 = DomainParser.parseHostPort(dst.toStr())
        val destinationIp = split2.first
        val destinationPort = split2.second
        // Unlike preflow, the uid is passed to resolveUid directly, and the returned mark always
        // routes through "Base" with a fresh 8-character id.
        val uid = resolveUid(recvdUid, protocol, sourceIp, sourcePort, destinationIp, destinationPort)

        return createMark("Base", AndroidVersion.randomId(8), uid)
    }

    override fun bind4(who: String, addrPort: String, fid: Long) {
        // When the underlying networks are set to use the active network, the descriptor is left
        // exactly as the engine supplied it.
        if (vpnService.underlyingNetworks?.useActive() == true) {
            return
        }
        // Declared outside the try so that the finally block can reach it after a bind, a failure
        // or an early return.
        var pfd: ParcelFileDescriptor? = null
        try {
            // Binds to the first underlying network that has a reachable TCP entry. The return
            // inside the inline forEach leaves bind4 entirely, and the finally block still runs.
            vpnService.underlyingNetworks?.networks()?.forEach { network ->
                if (vpnService.underlyingNetworks?.tcpEntries()?.any { e ->
                        e.network() == network && e.isReachable
                    } == true
                ) {
                    // adoptFd wraps the engine's raw descriptor. The detachFd in finally gives the
                    // descriptor back without closing it, so the engine keeps ownership.
                    pfd = ParcelFileDescriptor.adoptFd(fid.toInt())
                    val descriptor = pfd ?: return
                    network.bindSocket(descriptor.fileDescriptor)
                    return
                }
            }
        } catch (ex: IOException) {
            Logger.error("Exception while binding(bind4) the socket for fid: $fid, ${ex.message}, $ex")
        } finally {
            pfd?.detachFd()
        }
    }

    override fun bind6(who: String, addrPort: String, fid: Long) {
        if (vpnService.underlyingNetworks?.useActive() == true) {
            return
        }
        var pfd: ParcelFileDescriptor? = null
        try {
            // For each underlying network, the ICMP entries are scanned, and the first entry that
            // matches the network and is reachable triggers a bind of the descriptor to that
            // network, after which bind6 returns.
            vpnService.underlyingNetworks?.networks()?.forEach { network ->
                vpnService.underlyingNetworks?.icmpEntries()?.forEach { underlyingNet ->
                    underlyingNet.takeIf { it.network() == network }?.takeIf { it.isReachable }?.let {
                        pfd = ParcelFileDescriptor.adoptFd(fid.toInt())
                        val descriptor = pfd ?: return
                        Logger.info("bind6: network is reachable via ICMP")
                        network.bindSocket(descriptor.fileDescriptor)
                        return
                    }
                }
            }
        } catch (ex: IOException) {
            Logger.error("Exception while binding(bind6) the socket for fid: $fid, ${ex.message}, $ex")
        } finally {
            pfd?.detachFd()
        }
    }

    override fun flow(
        protocol: Int,
        _uid: Int,
        src: Gostr?,
        dst: Gostr?,
        realIps: Gostr?,
        d: Gostr?,
        possibleDomains: Gostr?,
        blocklists: Gostr?,
    ): Mark {
        // Steps run in order: parse both endpoints, resolve the uid, short-circuit DNS-over-TLS
        // aimed at the tunnel's DNS address, resolve the app, apply the firewall rules, and only
        // then send events.
        val srcie = DomainParser.parseHostPort(src.toStr())
        val sourceIp = srcie.first
        val sourcePort = srcie.second
        val dstie = DomainParser.parseHostPort(dst.toStr())
        val destinationIp = dstie.first
        val destinationPort = dstie.second
        val uid = resolveUid(_uid, protocol, sourceIp, sourcePort, destinationIp, destinationPort)
        // One random id per call, shared by every mark this flow can return.
        val cid = AndroidVersion.randomId(8)

        // Encrypted DNS aimed at the tunnel's own DNS address is blocked at once, with an empty
        // uid, before any app lookup or event.
        if (isVpnDnsAddress(destinationIp) && isDnsOverTlsPort(destinationPort)) {
            return buildMark(
                cid,
                "",
                true,
            )
        }

        // d is a comma-separated domain list, and only its first entry is used. For example,
        // "a.com,b.com" gives domain "a.com", while a null d gives an empty list and a null
        // domain.
        val qdnList = d.toStr()?.split(",") ?: CollectionUtils.emptyList()

        val connectionInfo = createConnectionInfo(
            context = vpnService.applicationContext,
            uid = uid,
            destinationIp = destinationIp,
            destinationPort = destinationPort,
            protocol = protocol,
            domain = qdnList.firstOrNull(),
        )

        // Blocked flows return here, so they produce neither a connection event nor a running-app
        // event.
        if (isBlockedApp(connectionInfo)) {
            if (BDUtils.DEBUG) {
                Logger.debug("flow: received rule: block, returning Ipn.Block, $cid, $uid")
            }
            return buildMark(
                cid,
                uid.toString(),
                true,
            )
        }

        // Allowed flows send a connection-info event first and then the running-app event keyed by
        // destination address.
        notifyConnectionInfo(connectionInfo)
        notifyRunningApp(destinationIp, connectionInfo.appName)

        return buildMark(
            cid,
            uid.toString(),
            false,
        )
    }

    /**
     * Maps the block decision onto the proxy id: true gives "Block" and false gives "Base".
     */
    private fun buildMark(connectionId: String, uid: String, shouldBlock: Boolean): Mark {
        val mark = Mark()
        mark.pidcsv = if (shouldBlock) "Block" else "Base"
        mark.cid = connectionId
        mark.uid = uid
        return mark
    }

    private fun isBlockedApp(connectionInfo: ConnectionInfo): Boolean {
        val rules = tunnelConfig.firewallApps
        // A rule matches when the package contains it. For example, rule "com.example" blocks
        // package "com.example.app", while a package with no name or one shorter than the rule,
        // such as "com.example" against rule "com.example.app.pro", is not blocked.
        val isBlocked = rules.any { rule ->
            connectionInfo.packageName.contains(rule)
        }
        if (isBlocked) {
            Logger.debugWithTag("GoBridge", "Blocked app: ${connectionInfo.packageName} -> ${connectionInfo.appName}")
        }
        return isBlocked
    }

    private fun notifyConnectionInfo(info: ConnectionInfo) {
        vpnService.sendEvent(
            ConnectionInfoEvent(
                EventType.OnConnectionInfoEvent,
                info,
            ).toTunnelEvent(),
        )
    }

    private fun notifyRunningApp(ipDst: String, appName: String) {
        vpnService.sendEvent(
            ForwardRunningAppEvent(
                EventType.OnForwardRunningAppName,
                ipDst,
                appName,
            ).toTunnelEvent(),
        )
    }

    /**
     * Unlike buildMark, the proxy id string is passed through verbatim and the uid is converted
     * from an Int.
     */
    private fun createMark(proxyIds: String, connId: String, uid: Int): Mark {
        val mark = Mark()
        mark.pidcsv = proxyIds
        mark.cid = connId
        mark.uid = uid.toString()
        return mark
    }

    private fun createConnectionInfo(
        context: Context,
        uid: Int,
        destinationIp: String,
        destinationPort: Int,
        protocol: Int,
        domain: String?,
    ): ConnectionInfo {
        val installedAppResolver = InstalledAppResolver.getInstance(context)
        // The app name and package are looked up from the uid alone; the endpoint details are
        // copied unchanged into the ConnectionInfo.
        val resolvedApp = installedAppResolver.resolveAppData(uid, context)
        return ConnectionInfo(
            packageName = resolvedApp.packageName,
            appName = resolvedApp.appName,
            uid = uid,
            ipAddress = destinationIp,
            port = destinationPort,
            protocol = protocol,
            domain = domain,
        )
    }

    /**
     * onQuery returns these same options for every query, whatever the domain, type or uid.
     */
    private fun defaultDnsOpts(): DNSOpts {
        val opts = DNSOpts()
        // only use the preferred transport ID
        opts.tidcsv = "Preferred"

        opts.ipcsv = ""

        opts.tidseccsv = ""

        opts.pidcsv = "Base"
        return opts
    }

    /**
     * Maps the engine's numeric status codes: for example, 5 gives BAD_RESPONSE and 3 gives
     * NO_RESPONSE, while any unlisted code such as 7 gives INTERNAL_ERROR.
     */
    private fun toTransactionStatus(status: Long): TransactionStatus {
        return when (status) {
            1L -> {
                TransactionStatus.COMPLETE
            }
            0L -> {
                TransactionStatus.START
            }
            2L -> {
                TransactionStatus.SEND_FAIL
            }
            5L -> {
                TransactionStatus.BAD_RESPONSE
            }
            3L -> {
                TransactionStatus.NO_RESPONSE
            }
            4L -> {
                TransactionStatus.BAD_QUERY
            }
            else -> {
                TransactionStatus.INTERNAL_ERROR
            }
        }
    }

    companion object
}
