/*
 * Part of the stand-in for the vendor's cloud: its DNS filtering service. Answers
 *  - strongdns/config (dns/servers/DnsServerHolder): the StrongDnsResponse JSON, naming this server
 *    (127.0.0.1:<port>) as the only DoH server of the benchmark list;
 *  - dns-query (the tunnel's DoH requests, RFC 8484 GET ?dns=<base64url>): a domain the reputation
 *    list gives a verdict other than "clean" for (the name or a parent domain) is answered NXDOMAIN
 *    with TXT records "status:0x..", "reason:0x..", "decision:0x..", "categories:0x..", each value
 *    the hex digits of UTF-8 text: status the decimal bit set of the threat (bit 0 malware,
 *    1 phishing, 2 fraud/scam, 3 untrusted, 4 miner, 5 pua), reason 1, decision "cloud",
 *    categories the verdict word. Any other name is answered NOERROR with an A record 127.0.0.1.
 */
package cloud.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StrongDns {

    /** Threat words by status bit. */
    static final List<String> THREATS = List.of("malware", "phishing", "fraud", "untrusted", "miner", "pua");

    private final CloudState state;

    StrongDns(CloudState state) {
        this.state = state;
    }

    /** The strongdns/config answer for a server reachable at host:port. */
    Map<String, Object> config(String hostPort) {
        List<Object> benchmark = new ArrayList<>();
        benchmark.add(hostPort);
        return Json.obj("strongdns", true, "servers", new ArrayList<>(), "benchmark", benchmark,
            "benchmark_interval", CloudServer.BENCHMARK_INTERVAL);
    }

    /** The verdict word for the domain or its nearest listed parent, or null. */
    String verdict(String domain) {
        String d = domain.toLowerCase(Locale.ROOT);
        while (true) {
            String v = state.verdict("domain", d);
            if (v != null) {
                return v;
            }
            int dot = d.indexOf('.');
            if (dot < 0) {
                return null;
            }
            d = d.substring(dot + 1);
        }
    }

    static int statusBits(String verdict) {
        String v = "scam".equals(verdict) ? "fraud" : verdict;
        int bit = THREATS.indexOf(v);
        return bit < 0 ? 0 : 1 << bit;
    }

    /** The DoH answer to the base64url query, or null when the query cannot be read. */
    byte[] answer(String dnsParam) {
        byte[] q;
        try {
            q = Base64.getUrlDecoder().decode(dnsParam);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (q.length < 12 || u16(q, 4) < 1) {
            return null;
        }
        // the first question: its name and where it ends (type and class follow)
        StringBuilder name = new StringBuilder();
        int p = 12;
        while (p < q.length && q[p] != 0) {
            int len = q[p] & 0xFF;
            if ((len & 0xC0) != 0 || p + 1 + len > q.length) {
                return null;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(q, p + 1, len, StandardCharsets.UTF_8));
            p += 1 + len;
        }
        int qEnd = p + 5;
        if (qEnd > q.length) {
            return null;
        }
        String verdict = verdict(name.toString());
        boolean blocked = verdict != null && !"clean".equalsIgnoreCase(verdict);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q[0]);
        out.write(q[1]);
        out.write(0x81);                                 // response, recursion desired
        out.write(blocked ? 0x83 : 0x80);                 // recursion available, rcode 3 or 0
        writeU16(out, 1);
        writeU16(out, blocked ? 4 : 1);
        writeU16(out, 0);
        writeU16(out, 0);
        out.write(q, 12, qEnd - 12);
        if (blocked) {
            String v = verdict.toLowerCase(Locale.ROOT);
            txt(out, "status:0x" + hex(String.valueOf(statusBits(v))));
            txt(out, "reason:0x" + hex("1"));
            txt(out, "decision:0x" + hex("cloud"));
            txt(out, "categories:0x" + hex(v));
        } else {
            writeU16(out, 0xC00C);                        // name: the question's
            writeU16(out, 1);                             // A
            writeU16(out, 1);                             // IN
            writeU16(out, 0);
            writeU16(out, 60);                            // TTL
            writeU16(out, 4);
            out.write(new byte[]{127, 0, 0, 1}, 0, 4);
        }
        return out.toByteArray();
    }

    private static void txt(ByteArrayOutputStream out, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        writeU16(out, 0xC00C);
        writeU16(out, 16);                                // TXT
        writeU16(out, 1);
        writeU16(out, 0);
        writeU16(out, 60);
        writeU16(out, b.length + 1);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    static String hex(String text) {
        StringBuilder s = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            s.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return s.toString();
    }

    private static int u16(byte[] b, int p) {
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }

    private static void writeU16(ByteArrayOutputStream out, int v) {
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }
}
