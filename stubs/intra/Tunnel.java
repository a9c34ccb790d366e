// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// A connected tunnel keeps what the app hands it (tun descriptor, link, transports, listeners).
// It reads no packets: a query comes from the host through Intra.query, and the tunnel then calls
// the app's own listeners the way the engine would for a DNS query and the flow that follows it.
package intra;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.Backend;
import backend.DNSOpts;
import backend.DNSResolver;
import backend.DNSSummary;
import bd.ParentalQuery;

public class Tunnel {
    /** Decisions answered by Intra.query. */
    public static final String ALLOWED = "ALLOWED";
    public static final String BLOCKED = "BLOCKED";
    public static final String FIREWALLED = "FIREWALLED";
    public static final String NO_TUNNEL = "NO_TUNNEL";

    private volatile int fd;
    private volatile long mtu;
    private final String gateway;
    private final String ipv4;
    private final DefaultDNS defaultDNS;
    private final Bridge bridge;
    private final Intra.BdBridge bd;
    private final DNSResolver resolver = new DNSResolver();
    final Map<String, String> dohTransports = new LinkedHashMap<>();
    volatile String systemDns;
    private volatile String pcap = "";
    private volatile boolean connected = true;

    Tunnel(int fd, long mtu, String gateway, String ipv4, DefaultDNS defaultDNS, Bridge bridge, Intra.BdBridge bd) {
        this.fd = fd;
        this.mtu = mtu;
        this.gateway = gateway;
        this.ipv4 = ipv4;
        this.defaultDNS = defaultDNS;
        this.bridge = bridge;
        this.bd = bd;
    }

    public boolean isConnected() {
        return connected;
    }

    public DNSResolver getResolver() {
        return resolver;
    }

    public void disconnect() {
        connected = false;
        if (bridge != null) {
            bridge.onDNSStopped();
            bridge.onProxiesStopped();
        }
    }

    public void setPcap(String pcap) {
        this.pcap = pcap;
    }

    public void clearCache() {
        if (bd != null && bd.cacheManager != null) {
            bd.cacheManager.clearCache();
        }
    }

    public void setLinkAndRoutes(int fd, long mtu, long proto) {
        this.fd = fd;
        this.mtu = mtu;
    }

    /** The DoH url the tunnel resolves through: the "Preferred" transport, the system DNS or the default. */
    String dohUrl() {
        String url = dohTransports.get("Preferred");
        if (url == null) url = systemDns;
        if (url == null && defaultDNS != null && defaultDNS.url.startsWith("http")) url = defaultDNS.url;
        if (url != null && url.contains("%3A")) {
            // the app encodes a host:port authority (Uri.Builder.authority): the port is taken back
            android.net.Uri u = android.net.Uri.parse(url);
            url = u.getScheme() + "://" + u.getAuthority() + u.getEncodedPath() + (u.getEncodedQuery() == null ? "" : "?" + u.getEncodedQuery());
        }
        return url;
    }

    /** One DNS query from the app with this uid, then its connection; answers the decision. */
    String query(String domain, int uid) throws Exception {
        if (!connected) return NO_TUNNEL;
        String name = domain.endsWith(".") ? domain.substring(0, domain.length() - 1) : domain;
        String qdn = name + ".";
        DNSOpts opts = bridge.onQuery(Backend.strOf(String.valueOf(uid)), Backend.strOf(qdn), 1);
        boolean blocked = opts != null && "Block".equals(opts.getPidcsv());
        byte[] request = dnsQuery(qdn);
        ParentalQuery verdict = null;
        String server = "";
        if (!blocked && (bd == null || bd.urlManager == null || !bd.urlManager.isWhitelisted(name))) {
            if (bd != null && bd.cacheManager != null) {
                verdict = bd.cacheManager.isStrongDnsDomainCached(qdn.getBytes(StandardCharsets.UTF_8), false);
            }
            String url = dohUrl();
            if (verdict == null && url != null) {
                server = new URL(url).getHost();
                verdict = fetchVerdict(url, request, qdn);
                if (verdict != null && bd != null && bd.cacheManager != null) {
                    bd.cacheManager.cacheStrongDnsDomainIp(verdict);
                }
            }
            blocked = verdict != null;
        }
        if (bd != null && bd.responseListener != null) {
            bd.responseListener.onResponse(request, verdict, name, false);
        }
        bridge.onResponse(new DNSSummary(qdn, server, 1));
        if (blocked) {
            if (verdict != null && bd != null && bd.eventsHandler != null) {
                bd.eventsHandler.onBlockDomain(verdict);
            }
            return BLOCKED;
        }
        Mark mark = bridge.flow(6, uid, Backend.strOf(ipv4 + ":40000"), Backend.strOf(gateway + ":443"),
                Backend.strOf(""), Backend.strOf(name), Backend.strOf(name), Backend.strOf(""));
        if (mark != null && "Block".equals(mark.getPidcsv())) {
            return FIREWALLED;
        }
        bridge.postFlow(mark);
        return ALLOWED;
    }

    /** A DNS wire-format query (RFC 1035) for the A record of qdn. */
    static byte[] dnsQuery(String qdn) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
        for (String label : qdn.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] b = label.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        out.write(new byte[]{0, 0, 1, 0, 1}, 0, 5);
        return out.toByteArray();
    }

    /**
     * Asks the DoH server (RFC 8484 GET). NXDOMAIN means blocked: its TXT answers carry the
     * verdict fields "status:0x..", "reason:0x..", "decision:0x.." and "categories:0x..".
     * Any other answer means the domain passes, and null is returned.
     */
    static ParentalQuery fetchVerdict(String url, byte[] request, String qdn) throws Exception {
        String dns = Base64.encodeToString(request, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        HttpURLConnection c = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + "dns=" + dns).openConnection();
        c.setRequestProperty("Accept", "application/dns-message");
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        byte[] body;
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            body = out.toByteArray();
        } finally {
            c.disconnect();
        }
        if (body.length < 12 || (body[3] & 0x0F) != 3) return null;
        ParentalQuery pq = new ParentalQuery();
        pq.domain = qdn.getBytes(StandardCharsets.UTF_8);
        int qd = u16(body, 4), an = u16(body, 6);
        int p = 12;
        for (int i = 0; i < qd; i++) p = skipName(body, p) + 4;
        for (int i = 0; i < an; i++) {
            p = skipName(body, p);
            int type = u16(body, p), len = u16(body, p + 8);
            int d = p + 10;
            p = d + len;
            if (type != 16) continue;
            for (int q = d; q < p; ) {
                int l = body[q] & 0xFF;
                String txt = new String(body, q + 1, l, StandardCharsets.UTF_8);
                q += 1 + l;
                byte[] v = txt.getBytes(StandardCharsets.UTF_8);
                if (txt.startsWith("status:")) { pq.status = v; pq.statusLen = v.length; }
                else if (txt.startsWith("reason:")) { pq.blockedReason = v; pq.blockedReasonLen = v.length; }
                else if (txt.startsWith("decision:")) { pq.decisionMaker = v; pq.decisionMakerLen = v.length; }
                else if (txt.startsWith("categories:")) {
                    byte[] cv = txt.substring("categories:".length()).getBytes(StandardCharsets.UTF_8);
                    pq.categories = cv;
                    pq.categoriesLen = cv.length;
                }
            }
        }
        return pq;
    }

    private static int u16(byte[] b, int p) {
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }

    private static int skipName(byte[] b, int p) {
        while (true) {
            int l = b[p] & 0xFF;
            if (l == 0) return p + 1;
            if ((l & 0xC0) == 0xC0) return p + 2;
            p += 1 + l;
        }
    }
}
