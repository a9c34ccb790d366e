// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// The default transport: kind ("DNS" or "DNS-over-HTTPS"), url or addresses, and bootstrap ips.
package intra;

import backend.Gostr;

public class DefaultDNS {
    final String kind;
    final String url;
    final String ips;

    DefaultDNS(Gostr kind, Gostr url, Gostr ips) {
        this.kind = kind == null ? "" : kind.s;
        this.url = url == null ? "" : url.s;
        this.ips = ips == null ? "" : ips.s;
    }

    public String getKind() { return kind; }
    public String getUrl() { return url; }
}
