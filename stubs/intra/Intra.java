// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// Static entry points of the library. Besides what the app calls, query() is the host-side entry
// (console, tests): it hands the running tunnel a DNS query for a domain from an app uid, on the
// tunnel's own thread, and completes with the decision the app's listeners made
// (Tunnel.ALLOWED, BLOCKED, FIREWALLED or NO_TUNNEL).
package intra;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import backend.Gostr;
import bd.CacheManager;
import bd.DoHEventsHandler;
import bd.ResponseListener;
import bd.TCPListener;
import bd.TunnelUrlManager;
import bd.UDPListener;

public abstract class Intra {
    /** The listeners handed over by bindBdGoBridge, for the next connect. */
    static final class BdBridge {
        final String whitelistId;
        final CacheManager cacheManager;
        final DoHEventsHandler eventsHandler;
        final TunnelUrlManager urlManager;
        final TCPListener tcpListener;
        final UDPListener udpListener;
        final ResponseListener responseListener;

        BdBridge(String whitelistId, CacheManager cacheManager, DoHEventsHandler eventsHandler, TunnelUrlManager urlManager,
                 TCPListener tcpListener, UDPListener udpListener, ResponseListener responseListener) {
            this.whitelistId = whitelistId;
            this.cacheManager = cacheManager;
            this.eventsHandler = eventsHandler;
            this.urlManager = urlManager;
            this.tcpListener = tcpListener;
            this.udpListener = udpListener;
            this.responseListener = responseListener;
        }
    }

    private static volatile BdBridge bound;
    private static volatile Tunnel current;
    private static volatile int logLevel;
    private static final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GoTunnelEngine");
        t.setDaemon(true);
        return t;
    });

    public static void logLevel(int goLevel, int consoleLevel) {
        logLevel = goLevel;
    }

    public static void loopback(boolean on) {
    }

    public static void panicAtRandom(boolean on) {
    }

    public static void bindBdGoBridge(String whitelistId, CacheManager cacheManager, DoHEventsHandler eventsHandler,
                                      TunnelUrlManager urlManager, TCPListener tcpListener, UDPListener udpListener,
                                      ResponseListener responseListener) {
        bound = new BdBridge(whitelistId, cacheManager, eventsHandler, urlManager, tcpListener, udpListener, responseListener);
    }

    public static DefaultDNS newDefaultDNS(Gostr kind, Gostr url, Gostr ips) {
        return new DefaultDNS(kind, url, ips);
    }

    public static Tunnel connect(int fd, long mtu, String gateway, String ipv4, DefaultDNS defaultDNS, Bridge bridge) {
        Tunnel tunnel = new Tunnel(fd, mtu, gateway, ipv4, defaultDNS, bridge, bound);
        current = tunnel;
        return tunnel;
    }

    public static void addDoHTransport(Tunnel tunnel, Gostr id, Gostr url, Gostr ips) {
        tunnel.dohTransports.put(id == null ? "" : id.s, url == null ? "" : url.s);
    }

    public static void setSystemDNS(Tunnel tunnel, Gostr url) {
        if (tunnel == null) throw new IllegalStateException("no tunnel");
        tunnel.systemDns = url == null ? null : url.s;
    }

    /** The last connected tunnel, while it is connected. */
    public static Tunnel running() {
        Tunnel t = current;
        return t != null && t.isConnected() ? t : null;
    }

    /** Host-side entry: a DNS query for domain from the app with uid, answered with the decision. */
    public static Future<String> query(String domain, int uid) {
        CompletableFuture<String> result = new CompletableFuture<>();
        engine.execute(() -> {
            try {
                Tunnel t = running();
                result.complete(t == null ? Tunnel.NO_TUNNEL : t.query(domain, uid));
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }
}
