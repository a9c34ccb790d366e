// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// The tunnel's resolver: keeps the reverse-DNS settings the app hands it.
package backend;

public class DNSResolver {
    private String rdnsLocal;
    private String rdnsRemote;
    private boolean translate;

    public void setRdnsLocal(String url, String ips, String a, String b) {
        rdnsLocal = url;
    }

    public void setRdnsRemote(String url) {
        rdnsRemote = url;
    }

    public void translate(boolean on) {
        translate = on;
    }

    public boolean isTranslating() {
        return translate;
    }
}
