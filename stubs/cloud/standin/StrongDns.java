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
 *    Each blocked answer is kept with the device_id of the DoH URL and the time;
 *  - connect/seccenter (firewall/FentaRelCloudApi), from the kept blocks of the call's device_id
 *    (all devices when it has none): get_threats_v2 (newest first, from_date/to_date in epoch ms,
 *    offset, count) -> [{"object", "object_type":"host", "threat", "date"}], count_threats (days)
 *    -> [{"date":"yyyy-MM-dd", "count"}], list_top_categories (limit) -> [{"category", "count"}],
 *    retrieve_scan_report -> {"threats", "from_date", "to_date"}; report_malware (belbedex's chat alerts,
 *    threat/report/ThreatReporter) keeps the "threats" it sends and answers {"status":0}.
 */
package cloud.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class StrongDns {

    /** Threat words by status bit. */
    static final List<String> THREATS = List.of("malware", "phishing", "fraud", "untrusted", "miner", "pua");

    private final CloudState state;

    /** A blocked DoH answer: the device it was for, the name, the verdict and when. */
    private static final class Block {
        final String deviceId;
        final String domain;
        final String verdict;
        final long time;

        Block(String deviceId, String domain, String verdict, long time) {
            this.deviceId = deviceId;
            this.domain = domain;
            this.verdict = verdict;
            this.time = time;
        }
    }

    private final List<Block> blocks = new ArrayList<>();
    private final List<Object> reported = new ArrayList<>();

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

    /** The DoH answer to the base64url query for the device, or null when the query cannot be read. */
    byte[] answer(String dnsParam, String deviceId) {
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
            synchronized (blocks) {
                blocks.add(new Block(deviceId, name.toString(), v, System.currentTimeMillis()));
            }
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

    private List<Block> blocksOf(Map<String, Object> params) {
        String deviceId = Json.str(params, "device_id");
        List<Block> out = new ArrayList<>();
        synchronized (blocks) {
            for (Block b : blocks) {
                if (deviceId == null || deviceId.equals(b.deviceId)) {
                    out.add(b);
                }
            }
        }
        return out;
    }

    private static long num(Map<String, Object> params, String key, long otherwise) {
        Object v = params.get(key);
        return v instanceof Number ? ((Number) v).longValue() : otherwise;
    }

    private static String day(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /** The threats report_malware kept, oldest first. */
    List<Object> reported() {
        synchronized (reported) {
            return new ArrayList<>(reported);
        }
    }

    /** connect/seccenter. */
    Object seccenter(String method, Map<String, Object> params) throws CloudServer.RpcError {
        List<Block> mine = blocksOf(params);
        switch (method) {
            case "get_threats_v2": {
                long from = num(params, "from_date", Long.MIN_VALUE);
                long to = num(params, "to_date", Long.MAX_VALUE);
                long skip = num(params, "offset", 0);
                long count = num(params, "count", 100);
                List<Object> out = new ArrayList<>();
                for (int i = mine.size() - 1; i >= 0 && out.size() < count; i--) {
                    Block b = mine.get(i);
                    if (b.time < from || b.time >= to || skip-- > 0) {
                        continue;
                    }
                    out.add(Json.obj("object", b.domain, "object_type", "host", "threat", b.verdict, "date", b.time));
                }
                return out;
            }
            case "count_threats": {
                long days = num(params, "days", 0);
                long since = days > 0 ? System.currentTimeMillis() - days * 86_400_000L : Long.MIN_VALUE;
                Map<String, Integer> byDay = new LinkedHashMap<>();
                for (Block b : mine) {
                    if (b.time >= since) {
                        byDay.merge(day(b.time), 1, Integer::sum);
                    }
                }
                List<Object> out = new ArrayList<>();
                byDay.forEach((d, n) -> out.add(Json.obj("date", d, "count", n)));
                return out;
            }
            case "list_top_categories": {
                Map<String, Integer> byCategory = new LinkedHashMap<>();
                for (Block b : mine) {
                    byCategory.merge(b.verdict, 1, Integer::sum);
                }
                List<Map.Entry<String, Integer>> sorted = new ArrayList<>(byCategory.entrySet());
                sorted.sort((a, b) -> b.getValue() - a.getValue());
                long limit = num(params, "limit", sorted.size());
                List<Object> out = new ArrayList<>();
                for (Map.Entry<String, Integer> e : sorted) {
                    if (out.size() >= limit) {
                        break;
                    }
                    out.add(Json.obj("category", e.getKey(), "count", e.getValue()));
                }
                return out;
            }
            case "report_malware":
                synchronized (reported) {
                    reported.addAll((List<?>) params.get("threats"));
                }
                return Json.obj("status", 0);
            case "retrieve_scan_report":
                return Json.obj("threats", mine.size(), "from_date", params.get("from_date"), "to_date", params.get("to_date"));
            default:
                throw new CloudServer.RpcError(CloudServer.METHOD_NOT_FOUND, "Method not found");
        }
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
